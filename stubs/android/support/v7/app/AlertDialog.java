/*
 * Stand-in for the Android support library's AlertDialog.Builder: only the members this app calls
 * (by their shrunk names), handing on to the platform android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

	/** What the builder collects; the app sets the title and the negative button here itself. */
	public static class Params {
		public final Context a;
		public CharSequence f;
		public CharSequence k;
		public DialogInterface.OnClickListener l;
		View view;
		CharSequence message;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context) {
			a = context;
		}
	}

	public static class Builder {
		public final Params a;

		public Builder(Context context) {
			a = new Params(context);
		}

		public Builder a(View view) {
			a.view = view;
			return this;
		}

		public Builder b(CharSequence message) {
			a.message = message;
			return this;
		}

		/** The positive (OK) button. */
		public Builder a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		public Builder a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		public android.app.AlertDialog a() {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a)
					.setTitle(a.f)
					.setMessage(a.message)
					.setView(a.view)
					.setOnCancelListener(a.cancelListener);
			if (a.positiveListener != null)
				builder.setPositiveButton(android.R.string.ok, a.positiveListener);
			if (a.k != null)
				builder.setNegativeButton(a.k, a.l);
			return builder.create();
		}
	}
}
