/*
 * Binds each LanguageItem to a list row that shows its flag image and its name.
 */
package ltd.gats.gplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<LanguageItem> {

    public LanguageAdapter(Context context, List<LanguageItem> items) {
        // The layout id of 0 is never used, because getView inflates item_language itself for
        // every new row.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LanguageItem item = getItem(position);

        // A recycled row is reused as it is and only a missing one is inflated. attachToRoot is
        // false so that the list attaches the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_language, parent, false);
        }

        ImageView imgFlag = convertView.findViewById(R.id.imgFlag);
        TextView txtLang = convertView.findViewById(R.id.txtLanguage);

        imgFlag.setImageResource(item.flagResId);
        txtLang.setText(item.name);

        return convertView;
    }
}
