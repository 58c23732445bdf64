/*
 * Maps the app's font names to cached system typefaces and applies them to text, either as a span
 * in styled text or by handing the typeface to a view. The constructor resolves the name once
 * through the shared cache. updateDrawState and updateMeasureState both go through apply, so
 * measuring and drawing always use the same face.
 */
package com.dorsaza.mivoro.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Span that draws text in one of the app's named fonts ("regular", "medium", "bold", "action_bar",
 * "action_regular_text"). The same typeface is also handed to views directly through
 * getCurrentTypeface(). The names map to system families; an unknown or null name gives regular.
 */
public class ActionTextSpan extends MetricAffectingSpan {

	/**
	 * Typefaces by font name. Filled on first use and kept for the life of the process, because a
	 * span is created for every setFont call and in adapters' getView.
	 */
	private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	private Typeface currentTypeface;

	public ActionTextSpan(Context context, String fontName) {
		currentTypeface = getTypeface(fontName);
	}

	public Typeface getCurrentTypeface() {
		return currentTypeface;
	}

	private static Typeface getTypeface(String fontName) {
		// A null name is cached under "regular", so it shares that entry.
		String name = fontName == null ? "regular" : fontName;
		// Locked so that the lookup and the put happen as one step when this is called from
		// several threads.
		synchronized (typefaceCache) {
			Typeface typeface = typefaceCache.get(name);
			if (typeface == null) {
				if (name.equals("medium") || name.equals("action_bar")) {
					typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
				} else if (name.equals("bold")) {
					typeface = Typeface.create("sans-serif", Typeface.BOLD);
				} else {
					// "regular", "action_regular_text" and any unknown name
					typeface = Typeface.create("sans-serif", Typeface.NORMAL);
				}
				typefaceCache.put(name, typeface);
			}
			return typeface;
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds, currentTypeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint, currentTypeface);
	}

	/**
	 * Sets the typeface but keeps a bold or italic style the paint already asks for (e.g. from a
	 * StyleSpan), faking it where the typeface has no such style.
	 */
	private static void apply(Paint paint, Typeface typeface) {
		Typeface old = paint.getTypeface();
		int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
		// Example: a paint already made bold by a StyleSpan and the "regular" face give wanted =
		// BOLD. Typeface.create then derives a bold face, and fake bold is switched on only if
		// that face still reports no bold.
		int wanted = oldStyle | typeface.getStyle();
		Typeface styled = wanted == typeface.getStyle() ? typeface : Typeface.create(typeface, wanted);

		int fake = wanted & ~styled.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			// Leans the glyphs to imitate italic when the chosen face has no italic of its own.
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(styled);
	}
}
