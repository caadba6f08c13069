/*
 * Shows a list of rooms, each row with the room name, owner name, stream URL and the owner's icon
 * in a small and a large image view. getView fills a recycled or new row and starts an async icon
 * download for that position. The small and large image lists, indexed by position, are shared
 * with the download callbacks so a late bitmap reaches whichever views are bound to that position
 * at arrival. Tapping a row refetches its room by id and opens the live view only when the engine
 * reports it is working.
 */
package cn.priladex.live.views.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.priladex.avd.AVDEngine;
import cn.priladex.live.R;
import cn.priladex.live.activities.ViewLiveActivity;
import cn.priladex.live.managers.RequestCallback;
import cn.priladex.live.managers.impl.CommonManagerImpl;
import cn.priladex.live.managers.impl.RoomManagerImpl;
import cn.priladex.live.models.Room;
import cn.priladex.live.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter {
    private static final String TAG = ListAdapter.class.getSimpleName();

    /**
     * Replaced by the constructor with the caller's list, so getCount and getView read that same
     * list object.
     */
    private List<Room> roomList = new ArrayList<>();

    private Context context;

    /**
     * Indexed by row position; each slot holds the small image view most recently bound to that
     * position, read back by the bitmap callback.
     */
    private List<ImageView> smallImageViewList = null;
    private List<ImageView> largeImageViewList = null;

    public ListAdapter(Context context, List<Room> roomList) {
        this.context = context;
        this.roomList = roomList;
        // The size is only an initial capacity; both lists start empty and grow as rows are bound.
        smallImageViewList = new ArrayList<ImageView>(roomList.size());
        largeImageViewList = new ArrayList<ImageView>(roomList.size());
    }

    @Override
    public int getCount() {
        return roomList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if(convertView ==null){
            // Inflated without a parent, so the ListView attaches the row itself; the holder is
            // cached in the tag to skip findViewById on reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.view_living_rooms, null);
            holder = new ViewHolder();
            holder.owerSmallImage = (ImageView) convertView.findViewById(R.id.owerSmallImage);
            holder.owerLargeImage = (ImageView) convertView.findViewById(R.id.owerLargeImage);
            holder.roomName = (TextView) convertView.findViewById(R.id.roomName);
            holder.owerName = (TextView) convertView.findViewById(R.id.owerName);
            holder.rtmpUrl = (TextView) convertView.findViewById(R.id.rtmpUrl);

            convertView.setTag(holder);

        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        Room room = roomList.get(position);
        holder.roomName.setText(room.getRoomName());
        holder.owerName.setText(room.getOwer().getName());
        holder.rtmpUrl.setText(room.getRtmpUrl());

        // Keep one image view per position; replace it when the row is shown again
        if (position < smallImageViewList.size()) {
            smallImageViewList.set(position,holder.owerSmallImage);
        } else {
            // Appending at index position needs position to equal the list size, which holds when
            // rows are first bound in order from position 0.
            smallImageViewList.add(position,holder.owerSmallImage);
        }
        if (position < largeImageViewList.size()) {
            largeImageViewList.set(position,holder.owerLargeImage);
        } else {
            largeImageViewList.add(position,holder.owerLargeImage);
        }

        // The small image's tag names the position its row shows now
        holder.owerSmallImage.setTag(position);

        // A new download starts on every bind, including rebinding a position whose image was
        // already loaded.
        getBitmapHandler(position,room.getOwer().getIcon());

        // The room id is carried on the row view itself, so a recycled row gets the id of the room
        // it shows now and the listener reads it at click time rather than capturing the room.
        convertView.setId(room.getId());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int roomId = v.getId();
                getRoomByIdHandle(roomId);
            }
        });

        return convertView;
    }

    /**
     * Fetches the room again by id instead of using the cached list entry; a null result does
     * nothing, and failures are only logged.
     */
    private void getRoomByIdHandle(int roomId){
        RoomManagerImpl roomManagerImpl = new RoomManagerImpl();
        roomManagerImpl.getRoomById(roomId).setCallback(new RequestCallback<Room>() {
            @Override
            public void onSuccess(Room room) {
                if (room != null) {
                    boolean isWorking = AVDEngine.instance().isWorking();
                    if(isWorking){
                        Intent myIntent = new Intent(context,
                                ViewLiveActivity.class);
                        // The activity receives a fixed codec value of 0 and the fetched room, so
                        // Room must be storable as an intent extra.
                        myIntent.putExtra("mediaCodec", 0);
                        myIntent.putExtra("room", room);
                        context.startActivity(myIntent);
                    }else{
                        // When the engine is not working the user gets a toast asking them to wait
                        // and retry, and no activity starts.
                        ToastUtil.showToast("MCU服务器正在初始化,请稍等后再试");
                    }
                }
            }

            @Override
            public void onFailed(int code) {
                Log.e(TAG, "roomServiceImpl.getRoomById.onFailed,code:" + code);
            }

            @Override
            public void onException(Throwable exception) {
                Log.e(TAG, "roomServiceImpl.getRoomById.onException,exception:" + exception);
            }
        });
    }

    /**
     * Example: view A bound at position 3 gets tag 3 and fills slot 3; if A is then rebound to
     * position 9 its tag becomes 9, so the bitmap for 3 finds slot 3 still holding A, sees tag 9,
     * and drops the bitmap.
     */
    private void getBitmapHandler(final int position,String imageUrl){
        CommonManagerImpl commonManagerImpl = new CommonManagerImpl();
        commonManagerImpl.getImageByUrl(imageUrl).setCallback(new RequestCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // The view is looked up when the bitmap arrives, not when the request was made, so
                // a recycled row shown again at this position still gets the image, and a row
                // recycled for another position since then keeps that position's image.
                if (Integer.valueOf(position).equals(smallImageViewList.get(position).getTag())) {
                    smallImageViewList.get(position).setImageBitmap(bitmap);
                    // The large view is set under the small view's tag check, since only the small
                    // view carries a tag.
                    largeImageViewList.get(position).setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed(int code) {
                Log.e(TAG, "roomServiceImpl.getRoomById.onFailed,code:" + code);
            }

            @Override
            public void onException(Throwable exception) {
                Log.e(TAG, "roomServiceImpl.getRoomById.onException,exception:" + exception);
            }
        });
    }

    static class ViewHolder {
        ImageView owerSmallImage,owerLargeImage;
        TextView  roomName, owerName, rtmpUrl;
    }
}
