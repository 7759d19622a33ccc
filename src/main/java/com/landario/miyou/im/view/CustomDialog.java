/*
 * Builds dialogs on the custom_dialog layout. The Builder setters store a title, a message, an
 * optional content view and up to two button texts with listeners, and create inflates the layout,
 * hides each part left null, and sets the result on a dialog styled customDialog. The setters may
 * be called in any order, but a value set after create does not reach a dialog that has already
 * been built.
 */
package com.landario.miyou.im.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.miyou.im.R;

/**
 * 自定义对话框: a title, an HTML message or a content view, and up to two buttons.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Every field starts as null, and create treats null as "hide this part". Calling a setter
	 * again replaces the earlier value.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			// dialog is final so the button click handlers made in setButton can pass it to their
			// listeners.
			final CustomDialog dialog = new CustomDialog(context, R.style.customDialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			TextView titleView = (TextView) layout.findViewById(R.id.custom_dialog_title);
			if (title != null) {
				titleView.setText(title);
			} else {
				titleView.setVisibility(View.GONE);
			}
			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_positiveButton),
					positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.custom_dialog_negativeButton),
					negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			TextView messageView = (TextView) layout.findViewById(R.id.custom_dialog_message);
			if (message != null) {
				// The message is parsed as HTML, so "<b>Hi</b>" shows bold text and a literal "<"
				// has to be written as an entity.
				messageView.setText(Html.fromHtml(message));
			} else {
				messageView.setVisibility(View.GONE);
			}
			// The content view is added to the content container at full width with its height
			// wrapping its contents. It is added together with the message, not instead of it.
			if (contentView != null) {
				((LinearLayout) layout.findViewById(R.id.content)).addView(contentView,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Shared by both buttons; which tells the listener whether it was BUTTON_POSITIVE or
		 * BUTTON_NEGATIVE, so one listener can handle both.
		 */
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// With no text, the button is hidden and its listener is ignored.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			// The click only forwards to the listener and never dismisses the dialog. A listener
			// that wants the dialog closed must call dismiss on the dialog it receives.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
