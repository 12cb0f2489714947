/*
 * Extends EditText so a keyboard can insert GIF, PNG or JPEG content, handing the content URI to
 * the attached BaseFragment. onCreateInputConnection advertises the accepted types and wraps the
 * normal connection with a commit-content listener. That listener first takes the read permission
 * when it is granted, then calls onCommitContent, which forwards only the URI. setBaseFragment
 * must be called for the content to go anywhere; with no fragment the content is accepted and
 * dropped.
 */
package com.zaltatro.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public class GifEditText extends EditText
{
	public BaseFragment baseFragment = null;
	
	public GifEditText (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
    /**
     * Flags and options are not used; only the URI reaches the fragment.
     */
    public final void onCommitContent (InputContentInfoCompat inputContentInfoCompat, int flags, Bundle opts) {
    	if (baseFragment != null)
    		baseFragment.onCommitContent(inputContentInfoCompat.getContentUri());
    }
	
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // Keyboards read these types from the editor info to decide what content they may offer.
        EditorInfoCompat.setContentMimeTypes(editorInfo,
                new String[] { "image/gif", "image/png", "image/jpeg" });

        final InputConnectionCompat.OnCommitContentListener callback =
                new InputConnectionCompat.OnCommitContentListener() {
                    @Override public boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int flags,
                            Bundle opts) {
                    	
                        // ask for read access to the content URI when the keyboard grants it
                        if (Build.VERSION.SDK_INT >= 25 &&
                                (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                            try {
                                inputContentInfoCompat.requestPermission();
                            } catch (Exception e) {
                                // Returning false tells the keyboard the content was refused when
                                // the permission request fails.
                                return false;
                            }
                        }

                        GifEditText.this.onCommitContent (inputContentInfoCompat, flags, opts);

                        // True reports the content as taken, even when no fragment is set.
                        return true;
                    }
                };
        // The wrapper routes commit-content calls to the listener and passes all other calls
        // through to the original connection.
        final InputConnection ic2 = InputConnectionCompat.createWrapper(ic, editorInfo, callback);
        return ic2;
    }
	
	public void setBaseFragment(BaseFragment fragment)
	{
		baseFragment = fragment;
	}
}
