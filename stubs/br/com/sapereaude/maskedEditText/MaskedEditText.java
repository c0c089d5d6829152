// Stand-in for MaskedEditText (not served): an EditText that formats its digits through a mask,
// for running the app here. '#' takes a digit; any other mask char is put in by itself.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    private String mask;
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        addTextChangedListener(watcher);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(watcher);
    }

    public void setMask(String mask) {
        this.mask = mask;
        setText(getText());
    }

    /** The hint shows while the box is empty, as in any EditText. */
    public void setKeepHint(boolean keepHint) {
    }

    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mask == null || formatting) return;
            String digits = s.toString().replaceAll("[^0-9]", "");
            StringBuilder out = new StringBuilder();
            for (int i = 0, d = 0; i < mask.length() && d < digits.length(); i++) {
                out.append(mask.charAt(i) == '#' ? digits.charAt(d++) : mask.charAt(i));
            }
            if (!out.toString().equals(s.toString())) {
                formatting = true;
                s.replace(0, s.length(), out);
                formatting = false;
            }
        }
    };
}
