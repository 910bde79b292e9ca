/*
 * Lets the user edit a list of tracker URLs in a dialog and hands the final list to a listener
 * when Apply is pressed. The trackers come in as a string array argument and are copied into a
 * mutable list that the inner adapter displays and changes in place. Each row's remove button
 * deletes its entry, and a long press on a row copies the tracker text to the clipboard. Add
 * trackers opens a second dialog, prefilled from the clipboard, whose entries are appended to the
 * list before a new instance of this dialog is shown with the result, so adding trackers always
 * ends in a fresh dialog.
 */
package com.welvano.flud.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvano.flud.R;
import com.welvano.utils.Assert;

import java.util.ArrayList;
import java.util.Arrays;

public class EditTrackerDialogFragment extends DialogFragment {

  public static final String PARCEL_TRACKERS = "p_trackers";

  private Typeface mRobotoRegular;
  ArrayList<String> trackers;
  EditTrackerAdapter mAdapter;
  ClipboardManager mClipboard;

  // interface for listener
  public interface EditTrackerListener {
    void onApplyTrackers(String[] trackers);
  }
  private EditTrackerListener mListener;

  public static EditTrackerDialogFragment newInstance(@NonNull String[] trackers) {
    EditTrackerDialogFragment frag = new EditTrackerDialogFragment();
    Bundle args = new Bundle();
    args.putStringArray(PARCEL_TRACKERS, trackers);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] trackers = getArguments().getStringArray(PARCEL_TRACKERS);
    Assert.assertNotNull(trackers);
    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that allows the
    // adds and removes done later.
    this.trackers = new ArrayList<String>(Arrays.asList(trackers));
    mClipboard = (ClipboardManager) getActivity()
      .getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mRobotoRegular = Typeface.createFromAsset(getActivity().getAssets(),
      "fonts/Roboto-Regular.ttf");
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View trackerView = inflater.inflate(R.layout.edit_trackers_layout, null);
    ListView lv = (ListView) trackerView.findViewById(R.id.tracker_list_view);

    mAdapter = new EditTrackerAdapter(getActivity());
    lv.setAdapter(mAdapter);
    lv.setEmptyView(trackerView.findViewById(R.id.trackers_empty));

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            if (mListener != null) {
              // The listener gets an array copy of the current list, including any rows removed in
              // this dialog.
              mListener.onApplyTrackers(trackers.toArray(new String[trackers.size()]));
            }
            break;
          case Dialog.BUTTON_NEUTRAL:
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View addTrackerView = inflater.inflate(R.layout.add_tracker_editext, null);
            Assert.assertNotNull(addTrackerView);
            final EditText et = (EditText)addTrackerView.findViewById(R.id.add_tracker_edittext);
            // This is the same list object shown by the adapter, so the added trackers extend it
            // directly.
            final ArrayList<String> trackerList = trackers;
            final FragmentActivity activity = getActivity();
            CharSequence text = null;
            try {
              text = mClipboard.getText();
            } catch (IllegalStateException ex) {
              // clipboard not readable; leave the field as it is
            }

            // prefill with the clipboard contents
            if (text != null) {
              et.setText(text);
            }
            DialogInterface.OnClickListener listener =
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (which == Dialog.BUTTON_POSITIVE) {
                    // Splitting on an optional carriage return before each newline accepts both
                    // line-ending styles; "a\r\n\r\nb" gives "a", "" and "b", and the blank entry
                    // is skipped below.
                    String[] textList = et.getText().toString().trim().split("\\r?\\n");
                    for (String tracker : textList) {
                      if (!tracker.trim().isEmpty()) {
                        trackerList.add(tracker.trim());
                      }
                    }
                  }
                  // OK and Cancel both end by opening a new tracker dialog, so Cancel returns to
                  // the list with no trackers added.
                  dialog.dismiss();
                  EditTrackerDialogFragment dialogFragment =
                    EditTrackerDialogFragment.newInstance(
                      trackerList.toArray(new String[trackerList.size()]));
                  // The new instance gets its listener by casting the activity, so the host
                  // activity must implement EditTrackerListener or this throws.
                  dialogFragment.setOnApplyTrackerListener((EditTrackerListener) activity);
                  dialogFragment.show(activity.getSupportFragmentManager(), "EditTracker");
                }
            };
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
              .setMessage(R.string.add_trackers_one_per_line)
              .setView(addTrackerView)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .create();
            alertDialog.show();
            break;
          case Dialog.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        }
      }};

      return new AlertDialog.Builder(getActivity())
      .setTitle(R.string.edit_trackers)
      .setPositiveButton(R.string.apply, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setNeutralButton(R.string.add_trackers, listener)
      .setView(trackerView)
      .create();
  }

  public void setOnApplyTrackerListener(EditTrackerListener listener) {
    mListener = listener;
  }

  public class EditTrackerAdapter extends BaseAdapter implements View.OnClickListener,
    View.OnLongClickListener{

    Context mContext;
    LayoutInflater mInflater;

    public EditTrackerAdapter(Context context) {
      super();
      mInflater = LayoutInflater.from(context);
      mContext = context;
    }

    @Override
    public int getCount() {
      // Guards the time before onCreate has filled the list, when the adapter would otherwise fail
      // on a null list.
      return (trackers == null)? 0:trackers.size();
    }

    @Override
    public Object getItem(int position) {
      return trackers.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0, so positions, not ids, tell the rows apart.
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Row views are reused; the holder saved in the tag avoids repeated findViewById calls, and
      // listeners are attached only once per new view.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.edit_tracker_row,
          parent, false);

        Assert.assertNotNull(convertView);
        holder = new ViewHolder();
        holder.remove = (ImageButton)convertView.findViewById(R.id.remove_tracker);
        holder.name = (TextView)convertView.findViewById(R.id.tracker_name);
        holder.name.setTypeface(mRobotoRegular);
        holder.remove.setOnClickListener(this);
        holder.name.setOnLongClickListener(this);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // the remove button carries its row position
      holder.remove.setTag(position);

      String tracker = trackers.get(position);
      holder.name.setText(tracker);

      return convertView;
    }

    @Override
    public void onClick(View view) {
      // Unboxing to int makes remove select the index overload rather than remove by object, so
      // the entry at that row's position is deleted.
      int position = (Integer)view.getTag();
      trackers.remove(position);
      notifyDataSetChanged();
    }

    @Override
    public boolean onLongClick(View view) {
      // The listener is on the name view, so the text read is the tracker shown in that row;
      // returning true consumes the long press.
      CharSequence text = ((TextView)view).getText();
      mClipboard.setText(text);
      Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
      return true;
    }

    class ViewHolder {
      TextView name;
      ImageButton remove;
    }
  }
}
