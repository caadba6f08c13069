/*
 * Binds a list of ChatMessage to rows of view_chatting_item, putting each message's content in
 * chatting_content. The adapter keeps the caller's list itself, not a copy. So AddMesage and
 * outside changes alter the same list, and outside changes need notifyDataSetChanged.
 */
package cn.priladex.live.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.priladex.im.ChatMessage;
import cn.priladex.live.R;

import java.util.List;

/**
 * Shows a chat room's history, one message a row.
 */
public class ChattingAdapter extends BaseAdapter {
    private Context context;
    private List<ChatMessage> messages;

    public ChattingAdapter(Context context, List<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    public void AddMesage(ChatMessage msg) {
        // Appends at the end and refreshes the list view; as an adapter change, this belongs on
        // the main thread.
        messages.add(msg);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered; a recycled row is refilled with
        // the new position's content.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_chatting_item, parent, false);
        }
        TextView contentTxt = (TextView) convertView.findViewById(R.id.chatting_content);
        contentTxt.setText(messages.get(position).getContent());
        return convertView;
    }
}
