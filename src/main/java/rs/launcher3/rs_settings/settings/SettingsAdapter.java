/*
 * Binds presenter.settings to rows inflated from item_setting. onBindViewHolder copies the icon,
 * title and description into the holder's views and puts the item's listener on the whole row. The
 * list is read on every call, so after the presenter rebuilds it, a notifyDataSetChanged is all
 * that is needed to redraw.
 */
package rs.launcher3.rs_settings.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import rs.launcher3.R;

/** Shows the presenter's items; a click on a row runs its item's listener. */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> {
    private final SettingsPresenter presenter;

    public SettingsAdapter(SettingsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ItemSetting item = presenter.settings.get(position);
        holder.icon.setImageResource(item.icon);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, null included, so a recycled row never keeps the listener of the item
        // it showed before.
        holder.itemView.setOnClickListener(item.listener);
    }

    @Override
    public int getItemCount() {
        return presenter.settings.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
        }
    }
}
