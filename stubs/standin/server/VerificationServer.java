/*
 * Stand-in for the verification (ID) server that the SDK's tasks and screens post to. The real
 * server is not available here. This one is a small JDK HttpServer on 127.0.0.1; the port comes
 * from the system property "verification.server.port" (0 or unset: any free port). It reads each
 * request the way the SDK writes it (gzip body, AES-encrypted with the SDK's own scheme, sometimes
 * twice), and answers in the XML shapes the SDK parses, with values taken from the request:
 *
 * - ThirdPartyFormUpdateRQ: a Status block (Status_Code 000), the FormKey and SearchName sent, the
 *   short leaf fields of the form echoed back, and per service named in SearchName:
 *   Generate_Token issues an Auth_Token; Generate_OTP draws a six-digit OTP for the form key
 *   (otpFor(formKey) plays the text message the user would read); Verify_OTP compares
 *   Received_OTP with it; VALIDATE_IMAGE returns the sent ID images as Processed_Image /
 *   ProcessedImageID_BACK with their byte sizes; FACE_TO_FACE_MATCH compares the two photos
 *   (equal bytes: score 100, else 0); Verify_Employee / VerifyCustomer / CustomerBioVerification
 *   say whether the Employee_Code or face was submitted before; IDS_FINAL_SUBMIT stores the
 *   submission; an Auth_Token sent in Security_Data is checked against the tokens issued. For
 *   Service_ID 51 and 175 one DeDuplication_Response is returned per earlier submission that
 *   carried the same face photo.
 * - GetReportRQ (Interface/Data_Interface): Field_Names and Field_Values rows of the report named.
 *   GET_COUNTRYLIST_WITH_COUNTRYCODES is built from the JDK's ISO country table; other reports
 *   (STATES_<country>, SEARCH_COMPANY_TEMPLATE_DETAILS, GET_XSLT_DATA, GET_OCR_TEMPLATES) come from
 *   the rows put with putReport, as a company's data would.
 * - ThirdPartyUniqueDataDownloadRQ: one KeyInfo per KeyInfo asked for, with an RSA public key the
 *   server made at start.
 * - ThirdPartyTrainingDataDownloadRq and GET .../models/<Type>: see ModelFileStandIn; paths under
 *   "/gtewrapper/" (tokens, analytics events, zip uploads): see GteEngineStandIn.
 * A request that cannot be decrypted or parsed, lacks a Login_Id, or has an unknown root gets a
 * Status_Code 400 reply with the reason.
 */
package standin.server;

import com.belralor.com.CipherHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class VerificationServer {

    public static final String PORT_PROPERTY = "verification.server.port";

    private static final int SHORT_VALUE = 64;

    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> otpByFormKey = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> submissions = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> reports = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String publicKey;
    private final GteEngineStandIn engine = new GteEngineStandIn();
    private ModelFileStandIn models;

    public static void main(String[] args) throws Exception {
        VerificationServer server = new VerificationServer().start();
        System.out.println("Verification stand-in server: " + server.url());
    }

    public VerificationServer start() throws IOException {
        int port = Integer.getInteger(PORT_PROPERTY, 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
            models = new ModelFileStandIn(keyPair.getPrivate());
        } catch (Exception e) {
            throw new IOException(e);
        }
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The URL to hand the SDK as IDServerUrl (the "service" part is what the list tasks rewrite;
     * analytics takes the gateway host from the part up to "com/", "demo" meaning the DEMO one).
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/idm.demo.com/service/upsert";
    }

    /** The public key handed out with key data; it opens the model files served. */
    public String publicKey() {
        return publicKey;
    }

    /** The engine gateway (tokens, analytics events, zip uploads) served under "/gtewrapper/". */
    public GteEngineStandIn engine() {
        return engine;
    }

    /** The model store served under "/models/". */
    public ModelFileStandIn models() {
        return models;
    }

    /** The decrypted requests received so far, oldest first. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    /** The OTP last drawn for a form key: what the user would read in the mail or text message. */
    public String otpFor(String formKey) {
        return otpByFormKey.get(formKey);
    }

    /**
     * Stores the rows of a report: fieldNames is the comma-separated header, each row one
     * Field_Values text. State lists are stored under "STATES_" + country code.
     */
    public void putReport(String reportName, String fieldNames, String... rows) {
        String[] data = new String[rows.length + 1];
        data[0] = fieldNames;
        System.arraycopy(rows, 0, data, 1, rows.length);
        reports.put(reportName, data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (engine.handle(exchange) || models.handle(exchange)) {
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String reply;
        try {
            String xml = decrypt(new String(body, StandardCharsets.UTF_8));
            requests.add(xml);
            reply = answer(parse(xml).getDocumentElement());
        } catch (Exception e) {
            reply = "<ErrorRS>" + status("400", "Request could not be read: " + e.getMessage()) + "</ErrorRS>";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Undoes the SDK's encryption; some tasks encrypt before HttpRequester encrypts again. */
    private static String decrypt(String text) throws Exception {
        for (int round = 0; round < 2 && !text.trim().startsWith("<"); round++) {
            text = new String(CipherHelper.decrypt(text.trim()), StandardCharsets.UTF_8);
        }
        if (!text.trim().startsWith("<")) {
            throw new IllegalArgumentException("not XML after decryption");
        }
        return text;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private String answer(Element root) {
        if (first(root, "Login_Id").isEmpty()) {
            throw new IllegalArgumentException("no Login_Id");
        }
        switch (root.getTagName()) {
            case "ThirdPartyFormUpdateRQ":
                return formUpdate(root);
            case "Interface":
                return report(root);
            case "ThirdPartyUniqueDataDownloadRQ":
                return keyData(root);
            case "ThirdPartyTrainingDataDownloadRq":
                return models.answer(root, "http://127.0.0.1:" + server.getAddress().getPort());
            default:
                throw new IllegalArgumentException("unknown request " + root.getTagName());
        }
    }

    private String formUpdate(Element root) {
        String formKey = first(root, "FormKey");
        String searchName = first(root, "SearchName");
        Map<String, String> fields = formFields(root);
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue().length() <= SHORT_VALUE) {
                data.append(element(field.getKey(), field.getValue()));
            }
        }
        String sentToken = first(root, "Auth_Token");
        if (!sentToken.isEmpty()) {
            data.append(element("Token_Verified", sentToken.equals(tokens.get(first(root, "Hardware_Id"))) ? "Y" : "N"));
        }
        String face = firstNonBlank(fields, "Live_Customer_Photo", "Employee_Photo", "ID_Image_Front");
        for (String service : searchName.split(",")) {
            switch (service.trim()) {
                case "Generate_Token": {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(firstNonBlank(fields, "HardWare_ID", "Hardware_Id"), token);
                    data.append(element("Auth_Token", token));
                    break;
                }
                case "Generate_OTP": {
                    otpByFormKey.put(formKey, String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
                    data.append(element("OTP_Sent", "Y"));
                    break;
                }
                case "Verify_OTP":
                    data.append(element("OTP_Verified",
                            fields.getOrDefault("Received_OTP", "").equals(otpByFormKey.get(formKey)) ? "Y" : "N"));
                    break;
                case "VALIDATE_IMAGE":
                    appendImage(data, "Processed_Image", "Front_Image_Bytes", fields.get("ID_Image_Front"));
                    appendImage(data, "ProcessedImageID_BACK", "Back_Image_Bytes", fields.get("ID_Image_Back"));
                    break;
                case "FACE_TO_FACE_MATCH": {
                    String live = fields.getOrDefault("Live_Customer_Photo", "");
                    boolean same = !live.isEmpty() && live.equals(fields.get("Customer_Photo_for_Face_Matching"));
                    data.append(element("Face_Match_Score", same ? "100" : "0"));
                    break;
                }
                case "Verify_Employee":
                case "VerifyCustomer":
                case "CustomerBioVerification":
                    data.append(element("Verified", submittedBefore(fields.get("Employee_Code"), face) ? "Y" : "N"));
                    break;
                case "IDS_FINAL_SUBMIT":
                case "IDS_DRAFT":
                    data.append(element("Form_Saved", "Y"));
                    break;
                default:
                    data.append(element("Service_Received", service.trim()));
            }
        }
        String serviceId = fields.getOrDefault("Service_ID", "");
        if (serviceId.equals("51") || serviceId.equals("175")) {
            for (Map<String, String> earlier : submissions) {
                if (face != null && face.equals(earlier.get("face"))) {
                    data.append("<DeDuplication_Response>").append(element("Matched_Form_Key", earlier.get("formKey")))
                            .append(element("Match_Score", "100")).append("</DeDuplication_Response>");
                }
            }
        }
        if (searchName.contains("IDS_FINAL_SUBMIT")) {
            Map<String, String> stored = new LinkedHashMap<>();
            stored.put("formKey", formKey);
            stored.put("employeeCode", fields.getOrDefault("Employee_Code", ""));
            stored.put("face", face);
            submissions.add(stored);
        }
        return "<ThirdPartyFormUpdateRS>" + status("000", "Success") + element("Request_Id", String.valueOf(requests.size()))
                + element("FormKey", formKey) + element("SearchName", searchName)
                + "<Response_Data>" + data + "</Response_Data></ThirdPartyFormUpdateRS>";
    }

    private boolean submittedBefore(String employeeCode, String face) {
        for (Map<String, String> earlier : submissions) {
            if (employeeCode != null && !employeeCode.isEmpty() && employeeCode.equals(earlier.get("employeeCode"))) {
                return true;
            }
            if (face != null && face.equals(earlier.get("face"))) {
                return true;
            }
        }
        return false;
    }

    private static void appendImage(StringBuilder data, String imageTag, String sizeTag, String image) {
        if (image != null && !image.isEmpty()) {
            data.append(element(imageTag, image));
            try {
                data.append(element(sizeTag, String.valueOf(Base64.getMimeDecoder().decode(image).length)));
            } catch (IllegalArgumentException notBase64) {
                data.append(element(sizeTag, "0"));
            }
        }
    }

    private String report(Element root) {
        String name = first(root, "Report_Name");
        String[] data;
        if (name.equals("GET_COUNTRYLIST_WITH_COUNTRYCODES")) {
            List<String> rows = new ArrayList<>();
            rows.add("Country_Code,Country_Name");
            for (String code : Locale.getISOCountries()) {
                Locale country = new Locale("", code);
                rows.add(country.getISO3Country() + "," + country.getDisplayCountry(Locale.ENGLISH).replace(",", ""));
            }
            data = rows.toArray(new String[0]);
        } else if (name.equals("STATES")) {
            data = reports.get("STATES_" + parameter(root, "STATES_COUNTRY_CODE").toUpperCase(Locale.ROOT));
        } else {
            data = reports.get(name);
        }
        StringBuilder out = new StringBuilder("<Interface><Data_Interface><GetReportRS>");
        if (data == null) {
            out.append(status("404", "No rows for report " + name));
        } else {
            out.append(status("000", "Success")).append("<Report_Data>").append(element("Field_Names", data[0])).append("<Records>");
            for (int i = 1; i < data.length; i++) {
                out.append(element("Field_Values", data[i]));
            }
            out.append("</Records></Report_Data>");
        }
        return out.append("</GetReportRS></Data_Interface></Interface>").toString();
    }

    private String keyData(Element root) {
        StringBuilder out = new StringBuilder("<ThirdPartyUniqueDataDownloadRS>").append(status("000", "Success"))
                .append(element("Request_Id", String.valueOf(requests.size()))).append("<TrainingDataDetails>");
        NodeList keys = root.getElementsByTagName("KeyInfo");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            out.append("<KeyInfo>").append(element("ModelType", first(key, "ModelType")))
                    .append(element("KeyUniqueId", first(key, "KeyUniqueId"))).append(element("PublicKey", publicKey)).append("</KeyInfo>");
        }
        return out.append("</TrainingDataDetails></ThirdPartyUniqueDataDownloadRS>").toString();
    }

    /** Leaf elements under FormDetails, by tag name (the first of each name wins). */
    private static Map<String, String> formFields(Element root) {
        Map<String, String> fields = new LinkedHashMap<>();
        NodeList details = root.getElementsByTagName("FormDetails");
        if (details.getLength() > 0) {
            collectLeaves((Element) details.item(0), fields);
        }
        return fields;
    }

    private static void collectLeaves(Element element, Map<String, String> fields) {
        boolean leaf = true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                leaf = false;
                collectLeaves((Element) child, fields);
            }
        }
        String text = element.getTextContent().trim();
        if (leaf && !text.isEmpty()) {
            fields.putIfAbsent(element.getTagName(), text);
        }
    }

    private static String parameter(Element root, String parameterName) {
        NodeList names = root.getElementsByTagName("Parameter_Name");
        for (int i = 0; i < names.getLength(); i++) {
            if (parameterName.equals(names.item(i).getTextContent().trim())) {
                Node value = names.item(i).getNextSibling();
                while (value != null && !(value instanceof Element)) {
                    value = value.getNextSibling();
                }
                return value == null ? "" : value.getTextContent().trim();
            }
        }
        return "";
    }

    private static String first(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String firstNonBlank(Map<String, String> fields, String... tags) {
        for (String tag : tags) {
            if (fields.get(tag) != null && !fields.get(tag).isEmpty()) {
                return fields.get(tag);
            }
        }
        return null;
    }

    private static String status(String code, String message) {
        return "<Status>" + element("Status_Code", code) + element("Status_Message", message) + "</Status>";
    }

    private static String element(String tag, String text) {
        String escaped = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + escaped + "</" + tag + ">";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
