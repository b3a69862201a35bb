package com.solmelor.bubblechat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.solmelor.bubblechat.FontManager;
import com.solmelor.bubblechat.R;

/**
 * A checkbox that reads its typeface name from its TypefacedCheckBox styled attributes.
 */
public class TypeFacedCheckBox extends CheckBox {
	
	/**
	 * Without attributes, no typeface is applied and the default stays.
	 */
	public TypeFacedCheckBox(Context context) {
		super(context);
	}
	
	public TypeFacedCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(context, attrs);
	}
	
	public TypeFacedCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseAttributes(context, attrs);
	}
	
	private void parseAttributes(Context context, AttributeSet attrs) {
		//
		//	Skip typeface lookup in the layout editor preview.
		//

		if ( isInEditMode() ) {
			return;
		}

		//
		//	Set typeface if one is given and available.
		//
		{
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TypefacedCheckBox);
			// Index 0 is the first attribute of the TypefacedCheckBox styleable; the array is
			// recycled right after reading.
			String typefaceName = styledAttrs.getString(R.styleable.TypefacedCheckBox_typeface);
			styledAttrs.recycle();
			if (typefaceName != null) {
				
				Typeface typeface = FontManager.getInstance(getContext()).getTypeface(typefaceName);
				// Unknown typeface names are ignored, keeping the default font.
				if (typeface != null) {
					setTypeface(typeface);
				}
			}
		}	
	}	
}
