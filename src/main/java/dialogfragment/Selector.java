/*
 * Builds a general-purpose alert dialog entirely from its argument Bundle and sends clicks and
 * cancellation to a callback owner. Selector.Builder collects optional settings and writes only
 * the ones that were set into the Bundle, with resource ids taking precedence over strings.
 * onCreateDialog reads the same keys back to configure an AlertDialog.Builder. The callback owner
 * is chosen when the dialog is created: the target fragment, else the activity, else a no-op.
 * Every callback carries the fragment tag and the caller's params Bundle, so one owner can tell
 * several dialogs apart.
 */
package dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public final class Selector extends DialogFragment {
	/**
	 * Assigned in onCreateDialog and used by the click listeners and onCancel, so those must not
	 * run before the dialog is created.
	 */
	private SelectDialogCallbacks mCallbacks;

	public interface SelectDialogCallbacks {
		public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked);

		public void onDialogCancelled(String tag, Bundle params);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The target fragment wins over the activity when both implement the interface; the no-op
		// fallback means the listeners need no null checks.
		if (getTargetFragment() != null && getTargetFragment() instanceof SelectDialogCallbacks) {
			mCallbacks = (SelectDialogCallbacks) getTargetFragment();
		} else if (getActivity() instanceof SelectDialogCallbacks) {
			mCallbacks = (SelectDialogCallbacks) getActivity();
		} else {
			mCallbacks = new SelectDialogCallbacks() {
				@Override
				public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
				}

				@Override
				public void onDialogCancelled(String tag, Bundle params) {
				}
			};
		}
		final DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// A multi-choice tap reports the index that was toggled and its new checked state.
				mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, isChecked);
			}
		};
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A button tap passes the framework's button constant as which, and a list tap
				// passes the item index; isChecked is always false here.
				mCallbacks.onDialogClicked(getTag(), getArguments().getBundle("params"), which, false);
			}
		};
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final Bundle bundle = getArguments();
		// A key is present only when Builder.create wrote it, so an absent key leaves that part of
		// the dialog unset.
		if (bundle.containsKey("icon")) {
			builder.setIcon(bundle.getInt("icon"));
		}
		if (bundle.containsKey("title_id")) {
			builder.setTitle(bundle.getInt("title_id"));
		} else if (bundle.containsKey("title")) {
			builder.setTitle(bundle.getString("title"));
		}
		if (bundle.containsKey("message_id")) {
			builder.setMessage(bundle.getInt("message_id"));
		} else if (bundle.containsKey("message")) {
			builder.setMessage(bundle.getString("message"));
		}
		if (bundle.containsKey("positive_text_id")) {
			builder.setPositiveButton(bundle.getInt("positive_text_id"), onClickListener);
		} else if (bundle.containsKey("positive_text")) {
			builder.setPositiveButton(bundle.getString("positive_text"), onClickListener);
		}
		if (bundle.containsKey("negative_text_id")) {
			builder.setNegativeButton(bundle.getInt("negative_text_id"), onClickListener);
		} else if (bundle.containsKey("negative_text")) {
			builder.setNegativeButton(bundle.getString("negative_text"), onClickListener);
		}
		if (bundle.containsKey("neutral_text_id")) {
			builder.setNeutralButton(bundle.getInt("neutral_text_id"), onClickListener);
		} else if (bundle.containsKey("neutral_text")) {
			builder.setNeutralButton(bundle.getString("neutral_text"), onClickListener);
		}
		// Only one list style is applied: checked_items wins over checked_item, which wins over
		// items_id, which wins over a plain items array.
		if (bundle.containsKey("checked_items")) {
			builder.setMultiChoiceItems(bundle.getStringArray("items"), bundle.getBooleanArray("checked_items"), onMultiChoiceClickListener);
		} else if (bundle.containsKey("checked_item")) {
			builder.setSingleChoiceItems(bundle.getStringArray("items"), bundle.getInt("checked_item"), onClickListener);
		} else if (bundle.containsKey("items_id")) {
			builder.setItems(bundle.getInt("items_id"), onClickListener);
		} else if (bundle.containsKey("items")) {
			builder.setItems(bundle.getStringArray("items"), onClickListener);
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reports cancellation with the same tag and params as clicks; button clicks do not come
		// through here.
		mCallbacks.onDialogCancelled(getTag(), getArguments().getBundle("params"));
	}

	/**
	 * Collects dialog settings and turns them into a Selector whose arguments hold them. -1 marks
	 * an int setting as unset, so a resource id or checked index of -1 cannot be passed through.
	 */
	public static class Builder {
		private int mIcon = -1;
		private int mCheckedItem = -1;
		private int mTitleId = -1;
		private int mMessageId = -1;
		private int mPositiveTextId = -1;
		private int mNegativeTextId = -1;
		private int mNeutralTextId = -1;
		private int mItemsId = -1;
		private String mTitle;
		private String mMessage;
		private Bundle mParams;
		private String mPositiveText;
		private String mNegativeText;
		private String mNeutralText;
		private String[] mItems;
		private Fragment mTargetFragment;
		private int mRequestCode;
		private boolean[] mCheckedItems;
		private boolean mCancelable = true;

		public Builder setIcon(int iconId) {
			mIcon = iconId;
			return this;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			mTitleId = titleId;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			mMessageId = messageId;
			return this;
		}

		public Builder setPositiveText(String text) {
			mPositiveText = text;
			return this;
		}

		public Builder setPositiveText(int textId) {
			mPositiveTextId = textId;
			return this;
		}

		public Builder setNegativeText(String text) {
			mNegativeText = text;
			return this;
		}

		public Builder setNegativeText(int textId) {
			mNegativeTextId = textId;
			return this;
		}

		public Builder setNeutralText(String text) {
			mNeutralText = text;
			return this;
		}

		public Builder setNeutralText(int textId) {
			mNeutralTextId = textId;
			return this;
		}

		public Builder setItems(String[] items) {
			mItems = items;
			return this;
		}

		public Builder setItems(int itemsId) {
			mItemsId = itemsId;
			return this;
		}

		public Builder setSingleChoiceItems(String[] items, int checkedItem) {
			mItems = items;
			mCheckedItem = checkedItem;
			return this;
		}

		public Builder setMultiChoiceItems(String[] items, boolean[] checkedItems) {
			mItems = items;
			mCheckedItems = checkedItems;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setParams(Bundle params) {
			// Copies the mappings, so later changes to the caller's Bundle do not reach the
			// dialog.
			mParams = new Bundle(params);
			return this;
		}

		public Builder setTargetFragment(Fragment targetFragment, int requestCode) {
			mTargetFragment = targetFragment;
			mRequestCode = requestCode;
			return this;
		}

		public Selector create() {
			final Selector instance = new Selector();
			// The request code is applied only together with a target fragment.
			if (mTargetFragment != null) {
				instance.setTargetFragment(mTargetFragment, mRequestCode);
			}
			final Bundle bundle = new Bundle();
			if (mIcon != -1) {
				bundle.putInt("icon", mIcon);
			}
			// When both an id and a string are set, only the id is stored, so calling
			// setTitle(R.string.x) and setTitle("Hi") shows the resource title.
			if (mTitleId != -1) {
				bundle.putInt("title_id", mTitleId);
			} else if (mTitle != null) {
				bundle.putString("title", mTitle);
			}
			if (mMessageId != -1) {
				bundle.putInt("message_id", mMessageId);
			} else if (mMessage != null) {
				bundle.putString("message", mMessage);
			}
			if (mPositiveTextId != -1) {
				bundle.putInt("positive_text_id", mPositiveTextId);
			} else if (!TextUtils.isEmpty(mPositiveText)) {
				bundle.putString("positive_text", mPositiveText);
			}
			if (mNegativeTextId != -1) {
				bundle.putInt("negative_text_id", mNegativeTextId);
			} else if (!TextUtils.isEmpty(mNegativeText)) {
				bundle.putString("negative_text", mNegativeText);
			}
			if (mNeutralTextId != -1) {
				bundle.putInt("neutral_text_id", mNeutralTextId);
			} else if (!TextUtils.isEmpty(mNeutralText)) {
				bundle.putString("neutral_text", mNeutralText);
			}
			if (mItemsId != -1) {
				bundle.putInt("items_id", mItemsId);
			} else if (mItems != null) {
				bundle.putStringArray("items", mItems);
			}
			// checked_item and checked_items are stored separately from the item source, and
			// onCreateDialog decides which list style applies.
			if (mCheckedItem != -1) {
				bundle.putInt("checked_item", mCheckedItem);
			}
			if (mCheckedItems != null) {
				bundle.putBooleanArray("checked_items", mCheckedItems);
			}
			if (mParams != null) {
				bundle.putBundle("params", mParams);
			}
			// Cancelability is set on the fragment itself rather than in the Bundle, so
			// onCreateDialog never reads it back.
			instance.setCancelable(mCancelable);
			instance.setArguments(bundle);
			return instance;
		}
	}
}
