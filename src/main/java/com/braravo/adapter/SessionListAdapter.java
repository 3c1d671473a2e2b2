/*
 * Gives Session items to a ListView, one row per session, showing its name and id. The adapter
 * keeps the caller's list by reference, so the owner changes the list and then calls
 * notifyDataSetChanged.
 */
package com.braravo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braravo.R;
import com.braravo.data.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionListAdapter extends BaseAdapter {

    private List<Session> sessions = new ArrayList<>();

    LayoutInflater inflater;

    public SessionListAdapter(Activity activity, List<Session> sessionList) {
        sessions = sessionList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is reused when one is offered, and a new row is inflated only when none
        // is given.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.adapter_session_list, null);
        }

        // The views are looked up on every call because no holder is cached on the row.
        TextView sessionName = convertView.findViewById(R.id.txtSessionName);
        TextView sessionId = convertView.findViewById(R.id.txtSessionId);

        Session session = sessions.get(position);

        sessionId.setText(session.getSessionId());
        sessionName.setText(session.getSessionName());

        return convertView;
    }
}
