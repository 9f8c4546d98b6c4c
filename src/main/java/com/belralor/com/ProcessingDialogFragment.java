/*
 * A frameless dialog fragment that shows an image view cycling through twelve processing
 * drawables. The view is inflated from my_dialog, and the frames are passed to
 * FrameAnimator.animate each time the view is created.
 */
package com.belralor.com;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.fenmevia.imageprocessing.R;

public class ProcessingDialogFragment extends DialogFragment {
    private int[] animationFrames = {R.drawable.processing_1, R.drawable.processing_2, R.drawable.processing_3,
            R.drawable.processing_4, R.drawable.processing_5, R.drawable.processing_6,
            R.drawable.processing_7, R.drawable.processing_8, R.drawable.processing_9,
            R.drawable.processing_10, R.drawable.processing_11, R.drawable.processing_12};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog frame and applies the Holo Light theme before the view is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.my_dialog, container);
        ImageView imageView = view.findViewById(R.id.iv_anim);

        // The arguments are the frame array, the target view, two null arguments, 100 and false.
        FrameAnimator.animate(animationFrames, imageView, null, null,100, false);

        return view;
    }

    @Override
    public void onStop(){
      // Only delegates to the superclass.
      super.onStop();
    }
}
