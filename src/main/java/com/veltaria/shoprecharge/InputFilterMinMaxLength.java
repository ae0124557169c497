/*
 * Edit filter that accepts a change only when the field's resulting length stays inside a fixed
 * range.
 */
package com.veltaria.shoprecharge;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMaxLength implements InputFilter {
	private int min, max;

	public InputFilterMinMaxLength(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// For example, a 10-character field with 2 characters replaced by 1 gives 10 - 2 + 1 = 9.
		int length = dest.length() - (dend - dstart) + (end - start);
		// Keep the edit only when the field's length stays within min..max.
		return length >= min && length <= max ? null : "";
	}
}
