/*
 * Shows chat messages kept in sync by a FirebaseRecyclerAdapter and picks one of two row layouts
 * for each message. getItemViewType compares each message's user with the user name stored in
 * PreferenceSettings. onCreateViewHolder inflates the layout for that type. MessageViewHolder then
 * fills in the text, the sender, the time and an avatar found by resource name.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.sollavo.v2.common.ChatMessage;
import com.sollavo.v2.common.PreferenceSettings;
import com.bralevio.v2.rc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatAdapter extends FirebaseRecyclerAdapter<ChatMessage, ChatAdapter.MessageViewHolder> {
  /**
   * View types: 0 marks messages from the local user and 1 marks all others.
   */
  private static final int SENDER_IDENTIFIER = 0;
  private static final int WORLD_IDENTIFIER = 1;

  public ChatAdapter(@NonNull FirebaseRecyclerOptions options) {
    super(options);
  }

  @Override
  protected void onBindViewHolder(@NonNull MessageViewHolder holder, int position,
      @NonNull ChatMessage model) {
    holder.onBind(model);
  }

  @NonNull @Override public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
      int viewType) {
    int layoutId;
    // Only SENDER_IDENTIFIER gets the own-message layout. Any other value falls back to the shared
    // layout.
    if (viewType == SENDER_IDENTIFIER) {
      layoutId = R.layout.my_message_layout;
    } else {
      layoutId = R.layout.message_layout;
    }
    View view =  LayoutInflater.from(parent.getContext())
        .inflate(layoutId, parent, false);
    return new MessageViewHolder(view);
  }

  @Override public int getItemViewType(int position) {
    ChatMessage chatMessage = getItem(position);
    String userName = PreferenceSettings.getInstance().getUserName();

    // TextUtils.equals treats two nulls as equal. So when no user name is stored, a message with
    // no user is laid out as the local user's.
    return TextUtils.equals(userName, chatMessage.getUser())
        ? SENDER_IDENTIFIER : WORLD_IDENTIFIER;
  }

  public static class MessageViewHolder extends RecyclerView.ViewHolder {
    TextView message;
    TextView userName;
    TextView time;
    ImageView avatar;

    /**
     * The four views are looked up once per holder. Both layouts must define all four ids, because
     * onBind writes to every one of them.
     */
    public MessageViewHolder(View itemView) {
      super(itemView);
      message = itemView.findViewById(R.id.message_text);
      userName = itemView.findViewById(R.id.user_name);
      time = itemView.findViewById(R.id.message_time);
      avatar = itemView.findViewById(R.id.avatar);
    }

    public void onBind(ChatMessage chatMessage) {
      message.setText(chatMessage.getMessage());
      userName.setText(chatMessage.getUser());
      // getTime is read as epoch milliseconds and shown as 24-hour hours and minutes in the device
      // locale. The date is dropped, so a message sent at 09:05 on any day reads 09:05.
      SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
      Date date = new Date(chatMessage.getTime());
      time.setText(dateFormat.format(date));

      // A null drawable clears the image, so a recycled row does not keep the previous sender's
      // avatar.
      Drawable drawable = findDrawableByName(avatar.getContext(), chatMessage.getAvatar());
      avatar.setImageDrawable(drawable);
    }

    /**
     * The avatar string is the name of a drawable resource in this app's package, because it is
     * looked up by name at runtime. A missing avatar, or a name this app doesn't hold, gives null.
     */
    private Drawable findDrawableByName(Context context, String avatarResName) {
      Resources resources = context.getResources();
      int resId = TextUtils.isEmpty(avatarResName) ? 0 : resources.getIdentifier(avatarResName, "drawable",
          context.getPackageName());
      return resId == 0 ? null : resources.getDrawable(resId);
    }
  }
}
