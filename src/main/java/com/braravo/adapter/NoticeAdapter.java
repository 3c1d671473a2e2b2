/*
 * Shows notice records in a RecyclerView, with each row holding the sender name, the message and a
 * time string built from the record's creation timestamp. The adapter keeps the list its owner
 * passes in, not a copy, so addNotice and clear change that same list. clear refreshes the view
 * immediately, but addNotice leaves the refresh to the caller.
 */
package com.braravo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braravo.R;
import com.braravo.data.TimeFormatter;
import com.braravo.data.UserRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<UserRecord> notices = new ArrayList<>();
    private Context context;

    /**
     * The owner's list is kept by reference and must not be null, because getItemCount calls size
     * on it.
     */
    public NoticeAdapter(Context context, List<UserRecord> notices){
        this.context = context;
        this.notices = notices;
    }

    /**
     * Holds the three text views of one row so that binding does not look them up again each time.
     */
    private class NoticeViewHolder extends RecyclerView.ViewHolder {

        TextView senderView, timeView, detailView;

        public NoticeViewHolder(@NonNull View itemView) {
            super(itemView);

            senderView = itemView.findViewById(R.id.txtNoticeFrom);
            timeView = itemView.findViewById(R.id.txtTime);
            detailView = itemView.findViewById(R.id.txtnoticeDetail);
        }

    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    @NonNull
    @Override
    public NoticeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing attachToRoot as false lets RecyclerView attach the row itself, while the parent
        // still supplies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notice_list, parent, false);
        return new NoticeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because onCreateViewHolder only ever creates NoticeViewHolder.
        NoticeViewHolder viewHolder = (NoticeViewHolder) holder;
        UserRecord notice = this.notices.get(position);

        viewHolder.senderView.setText(notice.getSenderName());
        viewHolder.detailView.setText(notice.getMessage());

        // createdAt must match this pattern: a date, a space, then a 24-hour time with seconds.
        // The parsed millisecond value goes to TimeFormatter.timeAgo along with the context.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date noticeDate = format.parse(notice.getCreatedAt());
            String timeAgo = TimeFormatter.timeAgo(noticeDate.getTime(), this.context);
            viewHolder.timeView.setText(timeAgo);
        } catch (ParseException e) {
            e.printStackTrace();
            viewHolder.timeView.setText("");
        }
    }

    // Adds without refreshing; the caller notifies once after a batch.
    public void addNotice(UserRecord notice){
        this.notices.add(notice);
    }

    public void clear(){
        this.notices.clear();
        notifyDataSetChanged();
    }
}
