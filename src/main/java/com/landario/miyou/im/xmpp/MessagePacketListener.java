/*
 * Smack listener that turns each incoming chat Message packet into an ordered broadcast confined
 * to this app's package, after MsgIntent has stored or updated the message. Senders whose address
 * contains "room_" go out as show_room_message carrying the room id, and all others as
 * show_message. Packets that are not Message objects are only logged.
 */
package com.landario.miyou.im.xmpp;

import android.content.Intent;
import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessagePacketListener implements PacketListener {
	private final XmppManager xmppManager;
	private MsgIntent msg;

	public MessagePacketListener(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
		// One MsgIntent per listener, so its synchronized methods handle this listener's packets
		// one at a time.
		msg = new MsgIntent(xmppManager.getContext());
	}

	@Override
	public void processPacket(Packet packet) {
		Log.i(getClass().getName(), "MessagePacketListener.processPacket()...");
		Log.i(getClass().getName(), "packet.toXML()=" + packet.toXML());
		if (packet instanceof Message) {
			Message message = (Message) packet;
			if (packet.getFrom().toString().contains("room_")) {
				Log.i(getClass().getName(), "Room Message...");
				// 群组消息
				Intent intent = new Intent("com.landario.show_room_message");
				intent.setPackage(xmppManager.getContext().getPackageName());
				xmppManager.getContext().sendOrderedBroadcast(
						msg.setRoomMsgIntent(message, intent), null);
			} else {
				Log.i(getClass().getName(), "Chat Message...");
				// 个人消息
				Intent intent = new Intent("com.landario.show_message");
				intent.setPackage(xmppManager.getContext().getPackageName());
				Intent in = msg.setMsgIntent(message, intent);
				if (in != null) {
					xmppManager.getContext().sendOrderedBroadcast(in, null);
				}
			}
		}
	}
}
