/*
 * Subclasses the platform EditText so that one listener set through setOnTextChangedListener
 * receives the full text from a watcher added at construction. Input limits are InputFilters
 * handled by putFilter, which swaps only the filters of one class, so length, money, bank-card and
 * emoji filters combine in any order. The bank-card format pairs a filter that keeps only digits
 * and spaces with a watcher that rewrites the text into groups of 4.
 */
package breeze.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field with one change listener (told the whole text after every change), input-type
 * presets, a length limit that keeps other filters, and money and bank-card formats.
 */
public class EditText extends android.widget.EditText {

	public interface TextChangeListener {
		void onTextChanged(CharSequence text);
	}

	/**
	 * Only one listener is held: setting another replaces it, and null stops notifications.
	 */
	private TextChangeListener textChangeListener;

	public EditText(Context context) {
		super(context);
		init();
	}

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (textChangeListener != null) {
					textChangeListener.onTextChanged(s);
				}
			}
		});
	}

	public void setOnTextChangedListener(TextChangeListener listener) {
		textChangeListener = listener;
	}

	/** Replaces the filters of the given class with the filter (none when null), keeping the others. */
	private void putFilter(Class<?> kind, InputFilter filter) {
		List<InputFilter> filters = new ArrayList<>();
		for (InputFilter f : getFilters()) {
			// isInstance matches subclasses too, so every filter of that kind is replaced,
			// including a LengthFilter set from the maxLength attribute.
			if (!kind.isInstance(f)) {
				filters.add(f);
			}
		}
		if (filter != null) {
			filters.add(filter);
		}
		setFilters(filters.toArray(new InputFilter[0]));
	}

	public void setMaxLength(int maxLength) {
		putFilter(InputFilter.LengthFilter.class, new InputFilter.LengthFilter(maxLength));
	}

	public void setPasswordVisible(boolean visible) {
		setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		// Puts the cursor after the last character once the transformation changes.
		setSelection(length());
	}

	public void setMultiline(boolean multiline) {
		setSingleLine(!multiline);
	}

	public void setNumberInput() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	public void setPhoneInputType() {
		setInputType(InputType.TYPE_CLASS_PHONE);
	}

	public void setTextInput() {
		setInputType(InputType.TYPE_CLASS_TEXT);
	}

	/** Account names: plain text without suggestions. */
	public void useAccountInput() {
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	/** Decimal amounts with at most 2 decimals. */
	public void setMoneyType() {
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		putFilter(MoneyFilter.class, new MoneyFilter());
	}

	private static class MoneyFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Tests the whole text as it would be after the edit, not just the inserted part.
			// Typing 5 after 12.3 gives 12.35, which passes; 12.345 fails and "" drops the edit.
			String text = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
			return text.matches("\\d*(\\.\\d{0,2})?") ? null : "";
		}
	}

	/** The amount typed, 0 when empty or not a number. */
	public double getMoney() {
		try {
			// The filter still allows "" and ".", which parse to 0 here, while "12." parses to 12.
			return Double.parseDouble(getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Bank card numbers: digits only, shown in groups of 4 split by spaces. */
	public void setupBankCardFormat() {
		putFilter(BankCardFilter.class, new BankCardFilter());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Spaces are removed and put back after every 4 digits, so 12345678 becomes 1234
				// 5678.
				String digits = s.toString().replace(" ", "");
				StringBuilder grouped = new StringBuilder();
				for (int i = 0; i < digits.length(); i++) {
					if (i > 0 && i % 4 == 0) {
						grouped.append(' ');
					}
					grouped.append(digits.charAt(i));
				}
				if (!grouped.toString().equals(s.toString())) {
					// This replace fires the watcher again, and the equality check above ends that
					// second pass without another edit.
					s.replace(0, s.length(), grouped);
				}
			}
		});
	}

	private static class BankCardFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String kept = source.subSequence(start, end).toString().replaceAll("[^\\d ]", "");
			// Spaces are let through because the watcher's own replace also passes through the
			// filters. Returning null keeps the source as typed.
			return kept.length() == end - start ? null : kept;
		}
	}

	/** The card number without the spaces. */
	public String getBankCard() {
		return getText().toString().replace(" ", "");
	}

	public void setEmojiEnabled(boolean enabled) {
		putFilter(EmojiFilter.class, enabled ? null : new EmojiFilter());
	}

	private static class EmojiFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder();
			for (int i = start; i < end; i++) {
				int type = Character.getType(source.charAt(i));
				// Drops each surrogate half and each other-symbol character, so characters outside
				// the basic plane and many symbols are removed.
				if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
					kept.append(source.charAt(i));
				}
			}
			return kept.length() == end - start ? null : kept;
		}
	}

	public void setClearable(boolean clearable) {
		// Nothing shows a clear button.
	}

	/** Read only: no focus, no typing. */
	public void disableEdit() {
		setFocusable(false);
		setFocusableInTouchMode(false);
		// Removing the key listener stops typing even if the field gains focus some other way.
		setKeyListener(null);
	}
}
