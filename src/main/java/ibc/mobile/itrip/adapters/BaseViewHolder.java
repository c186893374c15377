package ibc.mobile.itrip.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the adapters' view holders: the adapter binds a row through onBind and empties it
 * through clear when the row is recycled.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Drops what the last bind left in the row, so a reused row shows nothing of its former item.
     */
    protected abstract void clear();

    /**
     * Binds the item at position. The base holds no views, so it has nothing to bind; subclasses
     * fill their own views.
     */
    public void onBind(int position) {
    }
}
