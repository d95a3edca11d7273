/*
 * Extends the station list with one extra trailing row holding a pair button, whose label reflects
 * whether the app holds a pair token and whose clicks go to the OnPairClickListener given at
 * construction. The extra row gets its own view type, numbered one past the parent's types.
 */
package com.renvezo.radiobox.pager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.naij.radio.R;

public final class StarredPairAdapter extends StationListAdapter {

    public interface OnPairClickListener {
        void onPairClick();
    }

    private final OnPairClickListener listener;

    public StarredPairAdapter(Context context, ItemClickListener listener,
                              OnPairClickListener pairClickListener, int selectedId) {
        super(context, listener, selectedId);

        this.listener = pairClickListener;
    }

    @Override
    public final int getCount() {
        // The pair row sits at index super.getCount(): with 5 stations the count is 6 and position
        // 5 is the pair row; with no stations, position 0 is.
        return super.getCount() + 1;
    }

    @Override
    public final int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public final int getItemViewType(int position) {
        // Uses the parent's type count as the pair row's type id, which onCreateViewHolder checks
        // for; this holds only while the parent's own type ids stay below that count.
        return isPairPosition(position) ?
                super.getViewTypeCount() : super.getItemViewType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == super.getViewTypeCount()) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.starred_list_pair, parent, false);
            return new PairViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding refreshes the pair label each time the row is shown, so it follows the current
        // token state.
        if (isPairPosition(position)) {
            ((PairViewHolder) holder).updatePairLabel();
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    private boolean isPairPosition(int position) {
        return position == super.getCount();
    }

    final class PairViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Button pairButton;

        public PairViewHolder(View itemView) {
            super(itemView);

            pairButton = (Button) itemView.findViewById(R.id.pair);
            pairButton.setOnClickListener(this);
        }

        public final void updatePairLabel() {
            if (app.hasPairToken())
                pairButton.setText(R.string.unpair);
            else
                pairButton.setText(R.string.pair);
        }

        @Override
        public final void onClick(View v) {
            listener.onPairClick();
        }
    }
}
