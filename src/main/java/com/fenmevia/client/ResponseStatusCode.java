/*
 * Maps each outcome the client can report to a fixed integer status code and builds Response
 * objects that pair that code with a localized message. The messages are read from Android string
 * resources through Idm.getContext() into mutable static fields when the enum class is first
 * initialized, so a context must be available before any constant is used. getResponse reads those
 * cached fields on every call. updateErrorMessage reassigns them from the current context, so
 * later responses use whatever the resources now resolve to. Adding a status means adding a
 * constant, a message field, a switch case in getResponse and a matching line in
 * updateErrorMessage.
 */
package com.fenmevia.client;

import android.content.Context;

import com.fenmevia.appit.Constants;
import com.fenmevia.appit.Idm;
import com.fenmevia.imageprocessing.R;

/**
 * Each constant carries an explicit numeric code that is independent of its ordinal, so callers
 * and getResponse must compare getStatusCode() values, not ordinal() or declaration order.
 */
public enum ResponseStatusCode {

    /**
     * Codes 0 to 25 and 29 are declared here; 26 and 27 are assigned to no constant in this enum.
     */
    SUCCESS(0), INITIALIZATION_REQUIRED(1), IMAGE_NOT_CAPTURED(2), NO_INTERNET_CONNECTIVITY(3), NETWORK_TIMEOUT(4),
    LIVE_FACE_NOT_DETECTED(5), REQUEST_PARAMETER_NOT_AVAILABLE(6), INVALID_REQUEST_PARAMETER(7), SOME_ERROR_OCCURRED(8),
    CARD_NOT_DETECTED(9), DEVICE_NOT_SUPPORTED(10) ,VOICE_RECORDING_ALREADY_RUNNING(11),OPERATION_CANCEL(12),
    ENABLE_GPS(13), REQUEST_ALREADY_RUNNING(14), CONNECT_FINGERPRINT_DEVICE(15), PLAY_SERVICE_EXCEPTION(16), PERMISSION_NOT_GRANTED(17),
    WRITE_PERMISSION_REQUIRE(21), OPERATION_TIMEOUT(22),NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA(23),
    NOT_ALL_MODELS_DOWNLOADED(24), CALL_DISCONNECTED(25), MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED(29),


    /**
     * These codes equal the HTTP status numbers themselves, so an HTTP status of 502 corresponds
     * to HTTP_ERROR_502 with value 502.
     */
    HTTP_ERROR_500(500),HTTP_ERROR_502(502),HTTP_ERROR_503(503),HTTP_ERROR_504(504),HTTP_ERROR_404(404),


    //client side defined
    SOCKET_EXCEPTION(100),READ_TIMEOUT(101),UNHANDLED_EXCEPTION(102),EMPTY_RESPONSE(103),
    UNKNOWN_HOST_EXCEPTION(104),

    /**
     * Although declared last, these constants take values 18, 19, 20, 28 and 30, which fill gaps
     * in the earlier numbering.
     */
    REAL_ID_NOT_DETECTED(18),
    ID_TYPE_COUNTRY_REQUIRED(19),
    MINIMUM_SELFIE_CAMERA_REQUIRED(20),
    VOICE_DATA_NOT_DETECTED(28),
    REQUEST_IS_TAMPERED(30);

    /**
     * The code returned by getStatusCode(); getResponse also copies it into the Response.
     */
    private final int value;

    private Response response;

    /**
     * Java initializes static fields after the enum constants, in textual order, when the class is
     * first loaded. Each getString call here dereferences Idm.getContext(), so a null context at
     * that moment throws and the enum class fails to initialize.
     */
    private static String SUCCESS_MSG= Idm.getContext().getString(R.string.success_msg);
    private static String INITIALIZATION_REQUIRED_MSG=Idm.getContext().getString(R.string.initialization_required_msg);
    private static String IMAGE_NOT_CAPTURED_MSG=Idm.getContext().getString(R.string.image_not_captured_msg);
    private static String NO_INTERNET_CONNECTIVITY_MSG=Idm.getContext().getString(R.string.no_internet_connectivity_msg);
    private static String NETWORK_TIMEOUT_MSG=Idm.getContext().getString(R.string.network_timeout_msg);
    private static String FACE_NOT_DETECTED =Idm.getContext().getString(R.string.face_not_detected);
    private static String REQUEST_PARAM_NOT_AVAILABLE=Idm.getContext().getString(R.string.request_param_not_available);
    private static String INVALID_REQUEST_PARAM=Idm.getContext().getString(R.string.invalid_request_param);
    private static String SOME_ERROR_OCCURRED_MSG=Idm.getContext().getString(R.string.some_error_occurred_msg);
    private static String CARD_NOT_DETECTED_MSG=Idm.getContext().getString(R.string.card_not_detected_msg);
    private static String DEVICE_NOT_SUPPORTED_MSG=Idm.getContext().getString(R.string.device_not_supported_msg);
    private static String VOICE_RECORDING_ALREADY_RUNNING_MSG=Idm.getContext().getString(R.string.voice_record_already_running_msg);
    private static String OPERATION_CANCEL_MSG = Idm.getContext().getString(R.string.operation_cancel_msg);
    private static String ENABLE_GPS_MSG = Idm.getContext().getString(R.string.enable_gps_msg);

    private static String REQUEST_ALREADY_RUNNING_MSG = Idm.getContext().getString(R.string.request_already_running);
    private static String PLAY_SERVICE_EXCEPTION_MSG = Idm.getContext().getString(R.string.play_service_exception);
    private static String PLEASE_CONNECT_FINGERPRINT_DEVICE = Idm.getContext().getString(R.string.please_connect_fingerprint_device);
    private static String REQUIRE_EXETERNAL_STORAGE_PERMISSION=Idm.getContext().getString(R.string.require_external_storage_permission);
    private static String OPERATION_TIMEOUT_MSG=Idm.getContext().getString(R.string.operation_timeout);

    private static String HTTP_ERROR_500_MSG=Idm.getContext().getString(R.string.http_error_500_msg);
    private static String HTTP_ERROR_502_MSG=Idm.getContext().getString(R.string.http_error_502_msg);
    private static String HTTP_ERROR_503_MSG=Idm.getContext().getString(R.string.http_error_503_msg);
    private static String HTTP_ERROR_504_MSG=Idm.getContext().getString(R.string.http_error_504_msg);
    private static String HTTP_ERROR_404_MSG=Idm.getContext().getString(R.string.http_error_404_msg);

    private static String SOCKET_EXCEPTION_MSG=Idm.getContext().getString(R.string.socket_exception_msg);
    private static String READ_TIMEOUT_MSG=Idm.getContext().getString(R.string.read_timeout_msg);
    private static String UNHANDLED_EXCEPTION_MSG=Idm.getContext().getString(R.string.unhandled_exception_msg);
    private static String EMPTY_RESPONSE_MSG=Idm.getContext().getString(R.string.empty_response_msg);

    private static String UNKNOWN_HOST_EXCEPTION_MSG=Idm.getContext().getString(R.string.unknown_host_exception_msg);
    private static String PERMISSION_NOT_GRANTED_MSG = Idm.getContext().getString(R.string.permission_not_granted);
    private static String REAL_ID_NOT_DETECTED_MSG = Idm.getContext().getString(R.string.real_id_not_detected);
    private static String ID_TYPE_COUNTRY_REQUIRED_MSG = Idm.getContext().getString(R.string.id_type_country_required);

    private static String MIN_SELFIE_CAMERA_REQUIRED = Idm.getContext().getString(R.string.min_selfie_camera_requirement);
    private static String NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA_MSG=Idm.getContext().getString(R.string.not_able_to_extract_autofill_data_msg);
    private static String NOT_ALL_MODEL_DOWNLOADED_MSG = Idm.getContext().getString(R.string.not_all_model_downloaded_msg);

    private static String MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED_MSG = Idm.getContext().getString(R.string.max_retry_live_face_not_detected_msg);

    private static String REQUEST_IS_TAMPERED_MSG = Idm.getContext().getString(R.string.request_is_tampered_msg);
    private static String CALL_DISCONNECTED_MSG = Idm.getContext().getString(R.string.call_disconnected);

    private static String VOICE_DATA_NOT_DETECTED_MSG = Idm.getContext().getString(R.string.voice_data_not_detected);


    /**
     * Only getStatusMSG compares against these two strings; getResponse never uses them.
     */
    private static String MSG1="MSG 123";
    private static String MSG2="MSG 124";

    /**
     * Only stores the code; it does not touch the message fields, so constant creation does not
     * depend on the static initializers that follow.
     */
    ResponseStatusCode(int value) {
        this.value = value;
    }

    public int getStatusCode(){
        return value;
    }

    /**
     * Returns a fixed replacement only when msg exactly equals MSG1 or MSG2, for example "MSG 124"
     * becomes the second fixed string. Any other input, including null, is returned unchanged;
     * null is safe here because equals is called on the constant.
     */
    public String getStatusMSG(String msg){
        if(MSG1.equals(msg)){
            return "Myanmar msg  1";
        }else if(MSG2.equals(msg)){
            return "Myanmar msg 2";
        }
        return msg;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Builds a new Response on each call, so callers never share one instance through this method.
     * The code is set from the case label and the message from the cached static field. A null
     * argument throws at val.getStatusCode().
     */
    public static Response getResponse(ResponseStatusCode val) {
        Response response = new Response();

        // The case labels repeat each constant's numeric value rather than naming the constant. If
        // a constant's value is changed, its case label must change too, or the lookup falls into
        // a different case or none.
        switch (val.getStatusCode()) {
            case 0:
                response.setStatusCode(0);
                response.setStatusMessage(SUCCESS_MSG);
                break;
            case 1:
                response.setStatusCode(1);
                response.setStatusMessage(INITIALIZATION_REQUIRED_MSG);
                break;
            case 2:
                response.setStatusCode(2);
                response.setStatusMessage(IMAGE_NOT_CAPTURED_MSG);
                break;
            case 3:
                response.setStatusCode(3);
                response.setStatusMessage(NO_INTERNET_CONNECTIVITY_MSG);
                break;
            case 4:
                response.setStatusCode(4);
                response.setStatusMessage(NETWORK_TIMEOUT_MSG);
                break;
            case 5:
                response.setStatusCode(5);
                response.setStatusMessage(FACE_NOT_DETECTED);
                break;
            case 6:
                response.setStatusCode(6);
                response.setStatusMessage(REQUEST_PARAM_NOT_AVAILABLE);
                break;
            case 7:
                response.setStatusCode(7);
                response.setStatusMessage(INVALID_REQUEST_PARAM);
                break;
            case 8:
                response.setStatusCode(8);
                response.setStatusMessage(SOME_ERROR_OCCURRED_MSG);
                break;
            case 9:
                response.setStatusCode(9);
                response.setStatusMessage(CARD_NOT_DETECTED_MSG);
                break;
            case 10:
                response.setStatusCode(10);
                response.setStatusMessage(DEVICE_NOT_SUPPORTED_MSG);
                break;
            case 11:
                response.setStatusCode(11);
                response.setStatusMessage(VOICE_RECORDING_ALREADY_RUNNING_MSG);
                break;

            case 12:
                response.setStatusCode(12);
                response.setStatusMessage(OPERATION_CANCEL_MSG);
                break;
            case 13:
                response.setStatusCode(13);
                response.setStatusMessage(ENABLE_GPS_MSG);
                break;
            case 14:
                response.setStatusCode(14);
                response.setStatusMessage(REQUEST_ALREADY_RUNNING_MSG);
                break;
            case 15:
                response.setStatusCode(15);
                response.setStatusMessage(PLEASE_CONNECT_FINGERPRINT_DEVICE);
                break;
            case 16:
                response.setStatusCode(16);
                response.setStatusMessage(PLAY_SERVICE_EXCEPTION_MSG);
                break;
            case 17:
                response.setStatusCode(17);
                response.setStatusMessage(PERMISSION_NOT_GRANTED_MSG);
                break;

            case 18:
                response.setStatusCode(18);
                response.setStatusMessage(REAL_ID_NOT_DETECTED_MSG);
                break;

            case 19:
                response.setStatusCode(19);
                response.setStatusMessage(ID_TYPE_COUNTRY_REQUIRED_MSG);
                break;

            case 20:
                response.setStatusCode(20);
                response.setStatusMessage(MIN_SELFIE_CAMERA_REQUIRED);
                break;


            case 21:
                response.setStatusCode(21);
                response.setStatusMessage(REQUIRE_EXETERNAL_STORAGE_PERMISSION);
                break;

            case 22:
                response.setStatusCode(22);
                response.setStatusMessage(OPERATION_TIMEOUT_MSG);
                break;

            case 23:
                response.setStatusCode(23);
                response.setStatusMessage(NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA_MSG);
                break;
            case 24:
                response.setStatusCode(24);
                response.setStatusMessage(NOT_ALL_MODEL_DOWNLOADED_MSG);
                break;

            case 25:
                response.setStatusCode(25);
                response.setStatusMessage(CALL_DISCONNECTED_MSG);
                break;

            // No case exists for 26 or 27 because no constant carries those values.
            case 28:
                response.setStatusCode(28);
                response.setStatusMessage(VOICE_DATA_NOT_DETECTED_MSG);
                break;

            case 29:
                response.setStatusCode(29);
                response.setStatusMessage(MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED_MSG);
                break;
            case 30:
                response.setStatusCode(30);
                response.setStatusMessage(REQUEST_IS_TAMPERED_MSG);
                break;
            // For HTTP codes the message comes from a resource string per status; the numeric code
            // is passed through unchanged, so HTTP_ERROR_500 yields code 500.
            case 500://Http Status codes
                response.setStatusCode(500);
                response.setStatusMessage(HTTP_ERROR_500_MSG);
                break;


            case 502://Http Status codes
                response.setStatusCode(502);
                response.setStatusMessage(HTTP_ERROR_502_MSG);
                break;

            case 503://Http Status codes
                response.setStatusCode(503);
                response.setStatusMessage(HTTP_ERROR_503_MSG);
                break;

            case 504://Http Status codes
                response.setStatusCode(504);
                response.setStatusMessage(HTTP_ERROR_504_MSG);
                break;

            case 404://Http Status codes
                response.setStatusCode(404);
                response.setStatusMessage(HTTP_ERROR_404_MSG);
                break;

            case 100:
                response.setStatusCode(100);
                response.setStatusMessage(SOCKET_EXCEPTION_MSG);
                break;

            case 101:
                response.setStatusCode(101);
                response.setStatusMessage(READ_TIMEOUT_MSG);
                break;

            case 102:
                response.setStatusCode(102);
                // This is the only case whose message is built from two parts: the localized
                // resource text followed directly by Constants.UNHANDLED_EXCEPTION_MSG, with no
                // separator added.
                response.setStatusMessage(UNHANDLED_EXCEPTION_MSG+Constants.UNHANDLED_EXCEPTION_MSG);
                break;

            case 103:
                response.setStatusCode(103);
                response.setStatusMessage(EMPTY_RESPONSE_MSG);
                break;

            case 104:
                response.setStatusCode(104);
                response.setStatusMessage(UNKNOWN_HOST_EXCEPTION_MSG);
                break;
        }

        // Every current constant has a matching case. A constant added without a case would return
        // a Response whose code and message were never set by this method.
        return response;
    }


    /**
     * Reassigns every cached message from the context's current resources, so a changed
     * configuration such as a new locale shows up in later getResponse calls. Responses built
     * earlier keep their old text.
     */
    public static void updateErrorMessage(){
        Context context = Idm.getContext();
        // A null context leaves all messages unchanged instead of throwing.
        if(context != null ){
            try{
                SUCCESS_MSG =context.getString(R.string.success_msg);
                INITIALIZATION_REQUIRED_MSG = context.getString(R.string.initialization_required_msg);
                IMAGE_NOT_CAPTURED_MSG =context.getString(R.string.image_not_captured_msg);
                NO_INTERNET_CONNECTIVITY_MSG =context.getString(R.string.no_internet_connectivity_msg);
                NETWORK_TIMEOUT_MSG =context.getString(R.string.network_timeout_msg);
                FACE_NOT_DETECTED =context.getString(R.string.face_not_detected);
                REQUEST_PARAM_NOT_AVAILABLE =context.getString(R.string.request_param_not_available);
                INVALID_REQUEST_PARAM =context.getString(R.string.invalid_request_param);
                SOME_ERROR_OCCURRED_MSG =context.getString(R.string.some_error_occurred_msg);
                CARD_NOT_DETECTED_MSG =context.getString(R.string.card_not_detected_msg);
                DEVICE_NOT_SUPPORTED_MSG =context.getString(R.string.device_not_supported_msg);
                // From here through the fingerprint message, the context is fetched again through
                // Idm.getContext() instead of using the local variable. If that call returns null,
                // the NullPointerException is caught below.
                VOICE_RECORDING_ALREADY_RUNNING_MSG=Idm.getContext().getString(R.string.voice_record_already_running_msg);
                OPERATION_CANCEL_MSG = Idm.getContext().getString(R.string.operation_cancel_msg);
                ENABLE_GPS_MSG = Idm.getContext().getString(R.string.enable_gps_msg);

                REQUEST_ALREADY_RUNNING_MSG = Idm.getContext().getString(R.string.request_already_running);
                PLAY_SERVICE_EXCEPTION_MSG = Idm.getContext().getString(R.string.play_service_exception);
                REQUIRE_EXETERNAL_STORAGE_PERMISSION=Idm.getContext().getString(R.string.require_external_storage_permission);
                OPERATION_TIMEOUT_MSG=Idm.getContext().getString(R.string.operation_timeout);
                PLEASE_CONNECT_FINGERPRINT_DEVICE =  Idm.getContext().getString(R.string.please_connect_fingerprint_device);

                HTTP_ERROR_500_MSG = context.getString(R.string.http_error_500_msg);
                HTTP_ERROR_502_MSG = context.getString(R.string.http_error_502_msg);
                HTTP_ERROR_503_MSG = context.getString(R.string.http_error_503_msg);
                HTTP_ERROR_504_MSG = context.getString(R.string.http_error_504_msg);
                HTTP_ERROR_404_MSG = context.getString(R.string.http_error_404_msg);
                SOCKET_EXCEPTION_MSG = context.getString(R.string.socket_exception_msg);
                READ_TIMEOUT_MSG = context.getString(R.string.read_timeout_msg);
                UNHANDLED_EXCEPTION_MSG = context.getString(R.string.unhandled_exception_msg);
                EMPTY_RESPONSE_MSG = context.getString(R.string.empty_response_msg);
                UNKNOWN_HOST_EXCEPTION_MSG = context.getString(R.string.unknown_host_exception_msg);

                PERMISSION_NOT_GRANTED_MSG = context.getString(R.string.permission_not_granted);
                REAL_ID_NOT_DETECTED_MSG = context.getString(R.string.real_id_not_detected);
                ID_TYPE_COUNTRY_REQUIRED_MSG = context.getString(R.string.id_type_country_required);
                MIN_SELFIE_CAMERA_REQUIRED = context.getString(R.string.min_selfie_camera_requirement);
                NOT_ABLE_TO_EXTRACT_AUTOFILL_DATA_MSG = context.getString(R.string.not_able_to_extract_autofill_data_msg);
                NOT_ALL_MODEL_DOWNLOADED_MSG = context.getString(R.string.not_all_model_downloaded_msg);
                CALL_DISCONNECTED_MSG = context.getString(R.string.call_disconnected);
                VOICE_DATA_NOT_DETECTED_MSG = context.getString(R.string.voice_data_not_detected);
                MAX_RETRY_LIMIT_REACHED_FOR_LIVE_FACE_NOT_DETECTED_MSG = context.getString(R.string.max_retry_live_face_not_detected_msg);
                REQUEST_IS_TAMPERED_MSG = context.getString(R.string.request_is_tampered_msg);

            }catch (Exception e){
                // Fields assigned before the failing call keep their new values, and the rest keep
                // their previous ones, so a failure can leave a mix of old and new messages.
                e.printStackTrace();
            }
        }
    }

}
