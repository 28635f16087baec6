package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * MeCalls: stand-in (not the real service) for the calls of the "me" tab: the daily check-in,
 * the profile, the user's messages, points and logout.
 *
 * State (seed stubs/service-seed-me.json):
 * - "notifies": messages {notifyId, customerId (the receiver), notifyType, objectId, notifySummary,
 *   title (notices), fromCustomerId, fromNickName, fromAvator, isRead, createTime}; the same list
 *   platform/notify/count (HomeCalls) counts. Other areas add to it with {@link #notify}.
 * - "points": point records {pointsId, customerId, ruleId, ruleName, points ("+5"), createTime,
 *   updateTime}; the account's totalPoints is their sum.
 *
 * Calls: customer/checkin (once a day, +{@link #CHECKIN_POINTS}), customer/info/get,
 * customer/info/update {nickName, avator}, platform/notify/list and points/list {maxTime,
 * pageSize} (newest first, older than maxTime), platform/notify/read {notifyId}, customer/logout
 * (the caller's token stops working).
 */
public class MeCalls {

	public static final int CHECKIN_POINTS = 5;

	private final ServiceStub stub;

	private MeCalls(ServiceStub stub) {
		this.stub = stub;
	}

	static void register(ServiceStub stub) {
		MeCalls c = new MeCalls(stub);
		stub.route("customer/checkin", true, c::checkin);
		stub.route("customer/info/get", true, c::infoGet);
		stub.route("customer/info/update", true, c::infoUpdate);
		stub.route("platform/notify/list", true, c::notifyList);
		stub.route("platform/notify/read", true, c::notifyRead);
		stub.route("points/list", true, c::pointsList);
		stub.route("customer/logout", true, c::logout);
	}

	/**
	 * Writes a message to a user about something another user did, for other areas' calls.
	 * notifyType as the app reads it: 11 a comment on a post, 12 a like of a post, 13 a reply on a
	 * post (objectId = newsfeedId); 3 a comment on a help request (favourId); 21 someone joined an
	 * invitation, 22 a reply on an invitation, 23 an invitation cancelled (activityId).
	 * Nothing is written when the sender is the receiver. Returns the message, or null.
	 */
	public static JsonObject notify(ServiceStub stub, String toCustomerId, JsonObject from,
			String notifyType, String objectId, String summary) {
		String fromId = s(from, "customerId");
		if (toCustomerId == null || toCustomerId.length() == 0 || toCustomerId.equals(fromId)) {
			return null;
		}
		synchronized (stub) {
			JsonArray notifies = stub.list("notifies");
			JsonObject msg = new JsonObject();
			msg.addProperty("notifyId", "N" + ServiceStub.now() + notifies.size());
			msg.addProperty("customerId", toCustomerId);
			msg.addProperty("notifyType", notifyType);
			msg.addProperty("objectId", objectId);
			msg.addProperty("notifySummary", summary == null ? "" : summary);
			msg.addProperty("fromCustomerId", fromId);
			msg.addProperty("fromNickName", s(from, "nickName"));
			msg.addProperty("fromAvator", s(from, "avator"));
			msg.addProperty("isRead", false);
			msg.addProperty("createTime", ServiceStub.now());
			notifies.add(msg);
			return msg;
		}
	}

	// ------------------------------------------------------------------ calls

	/** customer/checkin: +CHECKIN_POINTS once a day; item {totalPoints, points}. */
	JsonObject checkin(ServiceStub.Call call) {
		String me = s(call.customer, "customerId");
		String now = ServiceStub.now();
		for (JsonElement e : stub.list("points")) {
			JsonObject p = e.getAsJsonObject();
			if (me.equals(s(p, "customerId")) && "checkin".equals(s(p, "ruleId"))
					&& s(p, "createTime").startsWith(now.substring(0, 8))) {
				return ServiceStub.error(1, "今天已经签到过了，明天再来吧");
			}
		}
		JsonObject record = new JsonObject();
		record.addProperty("pointsId", "P" + now + stub.list("points").size());
		record.addProperty("customerId", me);
		record.addProperty("ruleId", "checkin");
		record.addProperty("ruleName", "每日签到");
		record.addProperty("points", "+" + CHECKIN_POINTS);
		record.addProperty("createTime", now);
		record.addProperty("updateTime", now);
		stub.list("points").add(record);
		int total = (call.customer.has("totalPoints") ? call.customer.get("totalPoints").getAsInt() : 0) + CHECKIN_POINTS;
		call.customer.addProperty("totalPoints", total);
		JsonObject item = new JsonObject();
		item.addProperty("totalPoints", total);
		item.addProperty("points", CHECKIN_POINTS);
		return ServiceStub.ok(item, null);
	}

	/** customer/info/get: the user (as login answers it) and the user's properties. */
	JsonObject infoGet(ServiceStub.Call call) {
		return ServiceStub.ok(stub.userItem(call.customer, call.token), stub.propertyRows(call.customer));
	}

	/** customer/info/update {nickName, avator (absent when unchanged)} */
	JsonObject infoUpdate(ServiceStub.Call call) {
		String nickName = call.param("nickName");
		if (nickName != null) {
			if (nickName.trim().length() == 0) {
				return ServiceStub.error(1, "昵称不能为空");
			}
			call.customer.addProperty("nickName", nickName.trim());
		}
		String avator = call.param("avator");
		if (avator != null && avator.length() > 0) {
			call.customer.addProperty("avator", avator);
		}
		return ServiceStub.ok(stub.userItem(call.customer, call.token), null);
	}

	/** platform/notify/list {pageSize, maxTime}: the user's messages, newest first. */
	JsonObject notifyList(ServiceStub.Call call) {
		return ServiceStub.ok(null, page(call, "notifies"));
	}

	/** platform/notify/read {notifyId} */
	JsonObject notifyRead(ServiceStub.Call call) {
		JsonObject msg = stub.find("notifies", "notifyId", call.param("notifyId"));
		if (msg == null || !s(call.customer, "customerId").equals(s(msg, "customerId"))) {
			return ServiceStub.error(1, "消息不存在");
		}
		msg.addProperty("isRead", true);
		return ServiceStub.ok();
	}

	/** points/list {maxTime, pageSize ("" = 20)}: the user's point records, newest first. */
	JsonObject pointsList(ServiceStub.Call call) {
		return ServiceStub.ok(null, page(call, "points"));
	}

	/** customer/logout: the caller's token stops working. */
	JsonObject logout(ServiceStub.Call call) {
		stub.tokens.remove(call.token);
		return ServiceStub.ok();
	}

	// ------------------------------------------------------------------ helpers

	/** The caller's rows of a list, newest first, older than maxTime, at most pageSize (20). */
	private JsonArray page(ServiceStub.Call call, String listName) {
		String me = s(call.customer, "customerId");
		String maxTime = call.param("maxTime");
		int pageSize = 20;
		try {
			pageSize = Integer.parseInt(call.param("pageSize"));
		} catch (Exception e) {
			// "" or absent: the app's default page
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list(listName)) {
			JsonObject o = e.getAsJsonObject();
			if (!me.equals(s(o, "customerId")) || (o.has("isDelete") && o.get("isDelete").getAsBoolean())) continue;
			if (maxTime != null && maxTime.length() > 0 && s(o, "createTime").compareTo(maxTime) >= 0) continue;
			rows.add(o);
		}
		Collections.sort(rows, (a, b) -> s(b, "createTime").compareTo(s(a, "createTime")));
		JsonArray items = new JsonArray();
		for (int i = 0; i < rows.size() && i < pageSize; i++) {
			items.add(rows.get(i).deepCopy());
		}
		return items;
	}

}
