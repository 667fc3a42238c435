/*
 * Shows a list of text records in a fragment, lets the user pick one, and returns the choice with
 * the whole list to the host activity as its result. setArguments copies the display options and
 * the items list out of the Bundle, so it has to run before onCreateView. onCreateView then builds
 * an ItemAdapter over that same list. When editing is allowed, the add, edit and delete dialogs
 * change the shared list in place. Each change goes through sortAndRefresh, which re-sorts the
 * list if sorting is on and redraws it.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galvitra.fadeinmobilefree.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemListFragment extends Fragment {

    /**
     * Both default to empty and only change when the Bundle carries a non-null string; itemType is
     * placed into dialog titles and messages through "New %s", "Edit %s" and "Duplicate %s".
     */
    private String title = "", itemType = "";
    /**
     * A colour value of 0 means "not set" in every check, so a colour that parses to 0 (fully
     * transparent black) has the same effect as giving none; fontSize is in sp.
     */
    private int startIndex = 0, fontSize = 18, textColor = 0, backgroundColor = 0, dividerColor = 0;
    private boolean sortAlphabetically = false, editable = false, fastScroll = false;
    private ListView listView;
    private FloatingActionButton fab;
    /**
     * This list object is shared with the adapter and put into the result intent, so in-place
     * changes made by the dialogs show in both places.
     */
    ArrayList<Record> items;
    private ItemAdapter adapter;
    /**
     * These lists are rebuilt each time the menu opens; the order in which entries are added sets
     * the position numbers the menu click handler tests.
     */
    private ArrayList<String> optionTitles;
    private ArrayList<Integer> optionIcons;

    /**
     * Deletes by position in the list as it is now sorted, then redraws; a position out of range
     * throws IndexOutOfBoundsException.
     */
    private void removeItem(int index) {
        items.remove(index);
        sortAndRefresh();
    }

    /**
     * The dialog title shows the record's key in upper case, while the stored key keeps the case
     * it was typed in.
     */
    private void showItemMenu(final int index) {
        if (!editable) {
            return;
        }

        optionTitles = new ArrayList<>();
        optionIcons = new ArrayList<>();

        optionTitles.add("Edit");
        optionIcons.add(R.drawable.detail_rename);
        optionTitles.add("Delete");
        optionIcons.add(R.drawable.detail_delete);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(items.get(index).key.toUpperCase())
                .setAdapter(new IconArrayAdapter(getActivity(), optionTitles, optionIcons), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 is "Edit" and 1 is "Delete", in the order the two titles were
                        // added above.
                        if (which == 0) {
                            editItem(index);
                        } else if (which == 1) {
                            removeItem(index);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Opens a one-line text dialog filled with the current key. On OK the record at index is
     * replaced by a new Record built only from the trimmed text.
     */
    private void editItem(final int index) {
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(items.get(index).key);
        // Putting the cursor after the last character lets the user keep typing at the end; a
        // 5-character key gives selection 5.
        input.setSelection(items.get(index).key.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format("Edit %s", itemType)).setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Record newRecord = new Record(input.getText().toString().trim());
                        // Text that is empty after trimming (for example "   ") is refused with an
                        // alert, and the list stays unchanged.
                        if (!newRecord.key.isEmpty()) {
                            items.set(index, newRecord);
                            sortAndRefresh();
                            return;
                        }
                        DocumentUtil.showAlert(getActivity(), String.format("Edit %s", itemType), "Text cannot be empty.");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Adds a record from a one-line text dialog, refusing empty text and keys that are already in
     * the list.
     */
    private void addItem() {
        AlertDialog.Builder builder;
        final EditText input = new EditText(getActivity());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(String.format("New %s", itemType)).setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newRecordString = input.getText().toString().trim();
                        if (!newRecordString.isEmpty()) {
                            // The duplicate check is exact and case-sensitive: with "Apple" in the
                            // list, "Apple" is refused but "apple" is added.
                            for (Record record : items) {
                                if (record.key.equals(newRecordString)) {
                                    DocumentUtil.showAlert(getActivity(), String.format("Duplicate %s", itemType), String.format("%s already exists.", itemType));
                                    return;
                                }
                            }
                            items.add(new Record(newRecordString));
                            sortAndRefresh();
                            return;
                        }
                        DocumentUtil.showAlert(getActivity(), String.format("New %s", itemType), "Text cannot be empty.");
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Sorting only happens when alphabetical order was asked for; otherwise records stay in
     * insertion order and new ones go to the end.
     */
    private void sortAndRefresh() {
        if (sortAlphabetically) {
            Collections.sort(items, new Comparator<Record>() {
                public int compare(Record aValue, Record anotherValue) {
                    // compareToIgnoreCase puts "apple" and "Banana" in that order;
                    // Collections.sort is stable, so keys that differ only in case keep their
                    // relative order.
                    return aValue.key.compareToIgnoreCase(anotherValue.key);
                }
            });
        }
        // The adapter reads the same list object, so this call alone is enough to redraw after any
        // change to items.
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each row's text view and detail icon to a Record. Its list field and the fragment's
     * items refer to the same list.
     */
    class ItemAdapter extends ArrayAdapter<Record> {
        Context context;
        int layoutId;
        List<Record> items;

        ItemAdapter(Context context, int id, List<Record> items) {
            super(context, id, items);
            this.context = context;
            this.layoutId = id;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(final int index, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, so every property set below has to be set again for the
            // new position.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(layoutId, parent, false);
            }

            TextView itemTextView = rowView.findViewById(R.id.textView);
            // Rows show the key in upper case; the stored key is not changed.
            itemTextView.setText(items.get(index).key.toUpperCase());
            itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            // Text and background colours are only set when configured; otherwise the values from
            // the row layout stay in place.
            if (textColor != 0) {
                itemTextView.setTextColor(textColor);
            }
            if (backgroundColor != 0) {
                itemTextView.setBackgroundColor(backgroundColor);
            }
            if (dividerColor != 0) {
                // A one-pixel divider from R.color.divider_dark is set whenever dividerColor is
                // non-zero, which setArguments only arranges for a black background.
                listView.setDivider(new ColorDrawable(ContextCompat.getColor(context, R.color.divider_dark)));
                listView.setDividerHeight(1);
            }

            ImageView detailView = rowView.findViewById(R.id.detail);
            // Without edit rights the detail icon is hidden but still takes up its space, so rows
            // keep the same layout either way.
            if (!editable) {
                detailView.setVisibility(View.INVISIBLE);
            }

            // The listener is set again on every bind so that a recycled row opens the menu for
            // its current position and not an old one.
            detailView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showItemMenu(index);
                }
            });
            return rowView;
        }
    }

    /**
     * The fields set by setArguments below must already hold their values, because items goes straight to
     * the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_listview, container, false);

        listView = rootView.findViewById(R.id.listView);
        // Fast scroll comes from the "fastScroll" argument and is off by default.
        listView.setFastScrollEnabled(fastScroll);

        if (backgroundColor != 0) {
            listView.setBackgroundColor(backgroundColor);
        }

        // The fragment's own toolbar becomes the activity's action bar, with an up button and the
        // title from the arguments.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(title);
        }

        // The add button is only shown when editing is allowed; its click listener is set in both
        // cases.
        fab = rootView.findViewById(R.id.floatingActionButton);
        if (editable) {
            fab.show();
        } else {
            fab.hide();
        }
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addItem();
            }
        });

        // The adapter gets the items list itself, not a copy, so onCreateView needs setArguments
        // to have already set items.
        adapter = new ItemAdapter(getActivity(), R.layout.listviewitem, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Picking a row ends the activity with RESULT_OK, the position in the current
                // sorted order under "selectedIndex", and the whole list, including any edits,
                // under "items".
                Intent intent = new Intent();
                intent.putExtra("selectedIndex", position);
                intent.putExtra("items", items);
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press even without edit rights, so a long press
            // never also counts as a plain selection.
            public boolean onItemLongClick(AdapterView<?> arg0, final View arg1, final int position, long id) {
                if (editable) {
                    showItemMenu(position);
                }
                return true;
            }
        });

        // The start position is applied before the first sort, so it counts against the list as
        // sorted after this call.
        listView.setSelection(startIndex);
        sortAndRefresh();
        return rootView;
    }

    /**
     * Reads the display options and the list out of the arguments Bundle; with a null Bundle every
     * default stays.
     */
    @Override
    public void setArguments(Bundle savedInstanceState) {
        super.setArguments(savedInstanceState);
        Bundle b = savedInstanceState;
        if (b == null) {
            return;
        }
        // These flags can only be switched on here; a false or missing key leaves the current
        // value.
        if (b.getBoolean("alphabetical", false)) {
            sortAlphabetically = true;
        }
        if (b.getBoolean("canEdit", false)) {
            editable = true;
        }
        if (b.getBoolean("fastScroll", false)) {
            fastScroll = true;
        }

        String tString = b.getString("title");
        if (tString != null) {
            title = tString;
        }
        String iString = b.getString("type");
        if (iString != null) {
            itemType = iString;
        }
        // getInt gives 0 for a missing key, so only positive values replace the defaults; for
        // example a fontSize of 0 keeps 18.
        int siInt = b.getInt("startIndex");
        if (siInt > 0) {
            startIndex = siInt;
        }
        int fsInt = b.getInt("fontSize");
        if (fsInt > 0) {
            fontSize = fsInt;
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
        // colour argument fails here.
        String c = b.getString("color", "");
        if (!c.isEmpty()) {
            textColor = Color.parseColor(c);
        }
        String bc = b.getString("backgroundColor", "");
        if (!bc.isEmpty()) {
            backgroundColor = Color.parseColor(bc);
            // The divider colour is only set for the exact string "#000000"; "#000" or "#FF000000"
            // give the same background but no divider.
            if (bc.equals("#000000")) {
                dividerColor = Color.parseColor("#404040");
            }
        }

        // A missing "items" key leaves items null, which the adapter and the dialogs then use as
        // is.
        items = (ArrayList<Record>) b.getSerializable("items");
    }
}
