package ibc.mobile.itrip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ibc.mobile.itrip.R;
import ibc.mobile.itrip.pojo.Group;

import java.util.List;

/**
 * Grid of the user's groups: each cell shows the group's avatar and name.
 */
public class GroupsAvatarAdapter extends RecyclerView.Adapter<GroupsAvatarAdapter.ViewHolder> {

    private final Context context;
    private final List<Group> groups;

    public GroupsAvatarAdapter(Context context, List<Group> groups) {
        this.context = context;
        this.groups = groups;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_avatar_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Group group = groups.get(position);

        holder.nameView.setText(group.getGrupo() != null ? group.getGrupo() : "");

        // The avatar arrives as any JSON type; only a non-empty string is taken as its URL. Any
        // other value, or a failed load, shows the placeholder.
        Object avatar = group.getAvatar();
        String avatarUrl = avatar instanceof String && !((String) avatar).isEmpty() ? (String) avatar : null;

        Glide.with(context)
                .load(avatarUrl)
                .placeholder(R.drawable.group_avatar_placeholder)
                .error(R.drawable.group_avatar_placeholder)
                .fallback(R.drawable.group_avatar_placeholder)
                .circleCrop()
                .into(holder.avatarView);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancels a pending avatar load so it cannot land in the reused cell.
        Glide.with(context).clear(holder.avatarView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;

        public ViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatarView);
            nameView = itemView.findViewById(R.id.groupNameView);
        }
    }
}
