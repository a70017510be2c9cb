/*
 * Checks the name field after each edit and puts an error on it when the text holds a forbidden
 * character.
 */
package cn.sybedor.android.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import cn.norvavio.livespace.R;

/** Marks a name that a cloud file can't have (a slash or one of \ : * ? " < > |). */
class NameTextWatcher implements TextWatcher {
    final FileBrowserBaseFragment fragment;
    final EditText editText;

    NameTextWatcher(FileBrowserBaseFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // matches needs the whole string to match, so the class is wrapped in .* on both sides;
        // the four backslashes in the source are one backslash in the class. Example: "a:b" gets
        // the error and "a.b" does not. The error is only ever set here. The isAdded check keeps
        // getString from running while the fragment has no activity.
        if (s.toString().matches(".*[/\\\\:*?\"<>|].*") && fragment.isAdded()) {
            editText.setError(fragment.getString(R.string.invalid_file_name));
        }
    }
}
