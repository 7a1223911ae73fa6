/*
 * Builds a card screen into mLinearLayoutInformation and lets the user pick an image. Cards, text
 * rows and buttons are inflated and appended in call order. showChooser starts the system picker,
 * and onActivityResult decodes the chosen image and passes it to the subclass's configImageChosen.
 */
package net.lanranor.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import net.lanranor.R;
import net.lanranor.framework.app.ContentFragment;
import net.lanranor.views.BorderlessButton;
import net.lanranor.views.Toast;

/**
 * A screen of cards in mLinearLayoutInformation that can let the user pick an image.
 */
public abstract class ImagePickerFragment extends ContentFragment {

    /**
     * Lets onActivityResult ignore results started with other request codes.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 100;

    /**
     * Subclasses must set mInflater and mLinearLayoutInformation before calling addCard or
     * addText.
     */
    protected LayoutInflater mInflater;

    protected LinearLayout mLinearLayoutInformation;

    protected LinearLayout addCard(String title) {
        // Inflating with the parent but without attaching gives the card the parent's layout
        // params. It is then added at the end.
        LinearLayout card = (LinearLayout) mInflater.inflate(R.layout.card, mLinearLayoutInformation, false);
        ((TextView) card.findViewById(R.id.card_title)).setText(title);
        mLinearLayoutInformation.addView(card);
        return card;
    }

    protected void addText(LinearLayout layout, String title, String description) {
        View text = mInflater.inflate(R.layout.card_text, layout, false);
        ((TextView) text.findViewById(R.id.textViewTitle)).setText(title);
        ((TextView) text.findViewById(R.id.textViewDescription)).setText(description);
        layout.addView(text);
    }

    protected void addButton(LinearLayout layout, int icon, int color, String text, View.OnClickListener listener) {
        BorderlessButton button = new BorderlessButton(getActivity(), null);
        button.setText(text);
        // color is a colour resource id, not a colour value.
        button.setTextColor(getResources().getColor(color));
        // icon is a drawable resource id shown on the left. 0 means no icon.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    protected void showChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(Intent.createChooser(intent, ResourceManager.getString(R.string.login_photo_choose)), PICK_IMAGE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests, cancellations and results with no data are ignored.
        if (requestCode != PICK_IMAGE_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // try-with-resources closes the stream even if decoding fails.
        try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
            // BitmapFactory returns null for undecodable data, so configImageChosen may receive
            // null.
            configImageChosen(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // Only an IOException, such as an unreadable URI, shows the error toast.
            Toast.makeText(getActivity(), ResourceManager.getString(R.string.login_photo_error), Toast.LENGTH_LONG).show();
        }
    }

    protected abstract void configImageChosen(Bitmap bitmap);
}
