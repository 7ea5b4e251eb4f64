/*
 * Shows log entries as cards in a RecyclerView by copying each position's LogItem title,
 * description and date into the three text views of an inflated card. The adapter keeps a
 * reference to the list it is given rather than a copy. updateLogData swaps that reference and
 * then asks for a full rebind.
 */
package beldenia.apps.shufflewallpapers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class LogAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * Its size is the item count, so it must not be null once the adapter is attached.
     */
    public ArrayList<LogItem> logs = new ArrayList<>();

    LogAdapter(ArrayList<LogItem> logs) {
        this.logs = logs;
    }

    @Override
    public final RecyclerView.ViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false because the RecyclerView adds the card to the parent
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_log, parent, false);
        return new LogViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        LogViewHolder viewHolder = (LogViewHolder) holder;
        context = viewHolder.titleView.getContext();

        LogItem item = logs.get(position);

        viewHolder.titleView.setText(item.title);
        viewHolder.descriptionView.setText(item.description);

        viewHolder.dateView.setText(item.date);
    }

    /**
     * Shows the given entries in place of the current ones.
     */
    public final void updateLogData(ArrayList<LogItem> logs) {
        this.logs = logs;
        // Without this full refresh the RecyclerView would keep showing rows from the old list.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return logs.size();
    }

    public static final class LogViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView titleView, descriptionView, dateView;

        LogViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv);
            titleView = itemView.findViewById(R.id.CV_Title);
            descriptionView = itemView.findViewById(R.id.CV_Description);
            dateView = itemView.findViewById(R.id.CV_Date);
        }
    }
}
