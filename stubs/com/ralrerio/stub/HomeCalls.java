/*
 * Handles five home-screen routes registered on the ServiceStub; each handler reads the call's
 * parameters and the stub's shared in-memory JSON sections and lists. newsfeed/list filters the
 * estate's posts, sorts them by createTime newest first, then deep-copies each row and fills
 * missing fields with defaults. newsfeedThumbup/setStatus changes those same post rows and the
 * "thumbups" list, which newsfeed/list reads back for isThumbup. A new like also adds a message
 * through MeCalls.notify, and platform/notify/count later tallies unread messages from "notifies".
 * switchProperty sets isDefault on each of the caller's property links in place.
 */
package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.b;
import static com.ralrerio.stub.ServiceStub.n;
import static com.ralrerio.stub.ServiceStub.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * HomeCalls: stand-in for the service calls of the main screen and the home feed, for runs and
 * tests; not the real service.
 *
 * - home/preferences {commId}: the estate's banners and entrance icons (seed "homePreferences",
 *   keyed by commId).
 * - newsfeed/list {commId, direction 1|-1, startId, endId, pageSize, [customerId], [category]}:
 *   the estate's posts (seed / state "newsfeeds"), newest first; direction 1 gives the newest page,
 *   -1 the page older than endId. Deleted posts come back with isDelete:true; isThumbup is the
 *   caller's own like.
 * - newsfeedThumbup/setStatus {newsfeedId, status}: stores the caller's like in "thumbups", keeps
 *   the post's thumbupCount, and writes a message (notifyType 12) to the post's author.
 * - customer/switchProperty {propertyId}: makes one of the caller's properties the default.
 * - platform/notify/count: the caller's unread messages ("notifies": customerId, notifyType,
 *   isRead) counted by notifyType, plus notifyCount = all unread.
 */
final class HomeCalls {

	/** Text fields every newsfeed item carries ("" when the seed row leaves them out). */
	static final String[] FIELDS = { "objId", "avator", "content", "picUrl", "categoryColor",
			"objVal1", "objVal2", "objVal3", "objVal6" };

	private HomeCalls() {
	}

	static void register(final ServiceStub stub) {
		stub.route("home/preferences", true, call -> preferences(stub, call));
		stub.route("newsfeed/list", true, call -> newsfeedList(stub, call));
		stub.route("newsfeedThumbup/setStatus", true, call -> thumbup(stub, call));
		stub.route("customer/switchProperty", true, call -> switchProperty(stub, call));
		stub.route("platform/notify/count", true, call -> notifyCount(stub, call));
	}

	static JsonObject preferences(ServiceStub stub, ServiceStub.Call call) {
		String commId = stub.commId(call);
		if (commId.length() == 0) {
			return ServiceStub.error(1, "请先选择小区");
		}
		JsonObject prefs = stub.section("homePreferences");
		JsonObject item = prefs.has(commId) ? prefs.getAsJsonObject(commId).deepCopy() : new JsonObject();
		if (!item.has("banners")) item.add("banners", new JsonArray());
		if (!item.has("icons")) item.add("icons", new JsonArray());
		return ServiceStub.ok(item, null);
	}

	private static boolean liked(ServiceStub stub, String newsfeedId, String customerId) {
		for (JsonElement e : stub.list("thumbups")) {
			JsonObject t = e.getAsJsonObject();
			if (newsfeedId.equals(s(t, "newsfeedId")) && customerId.equals(s(t, "customerId"))) return true;
		}
		return false;
	}

	static JsonObject newsfeedList(ServiceStub stub, ServiceStub.Call call) {
		String commId = stub.commId(call);
		String customerId = call.param("customerId");
		String category = call.param("category");
		String direction = call.param("direction");
		String endId = call.param("endId");
		int pageSize = call.param("pageSize") == null ? 20 : Integer.parseInt(call.param("pageSize"));

		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list("newsfeeds")) {
			JsonObject p = e.getAsJsonObject();
			if (!commId.equals(s(p, "commId"))) continue;
			if (customerId != null && customerId.length() > 0 && !customerId.equals(s(p, "publishUserId"))) continue;
			if (category != null && category.length() > 0 && !category.equals(s(p, "category"))) continue;
			rows.add(p);
		}
		Collections.sort(rows, (x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));

		int from = 0;
		if ("-1".equals(direction)) {
			from = rows.size();
			for (int i = 0; i < rows.size(); i++) {
				if (s(rows.get(i), "newsfeedId").equals(endId)) {
					from = i + 1;
					break;
				}
			}
		}
		String me = s(call.customer, "customerId");
		JsonArray items = new JsonArray();
		for (int i = from; i < rows.size() && items.size() < pageSize; i++) {
			JsonObject row = rows.get(i).deepCopy();
			for (String key : FIELDS) {
				if (!row.has(key)) row.addProperty(key, "");
			}
			row.addProperty("isDelete", b(row, "isDelete"));
			row.addProperty("objVal4", n(row, "objVal4"));
			row.addProperty("objVal5", b(row, "objVal5"));
			row.addProperty("objVal7", n(row, "objVal7"));
			row.addProperty("objVal8", b(row, "objVal8"));
			row.addProperty("isThumbup", liked(stub, s(row, "newsfeedId"), me));
			items.add(row);
		}
		return ServiceStub.ok(null, items);
	}

	static JsonObject thumbup(ServiceStub stub, ServiceStub.Call call) {
		String newsfeedId = call.param("newsfeedId");
		JsonObject post = stub.find("newsfeeds", "newsfeedId", newsfeedId);
		if (post == null || b(post, "isDelete")) {
			return ServiceStub.error(1, "该动态不存在或已删除");
		}
		String me = s(call.customer, "customerId");
		boolean status = "true".equals(call.param("status")) || "1".equals(call.param("status"));
		boolean had = liked(stub, newsfeedId, me);
		if (status && !had) {
			JsonObject t = new JsonObject();
			t.addProperty("newsfeedId", newsfeedId);
			t.addProperty("customerId", me);
			t.addProperty("createTime", ServiceStub.now());
			stub.list("thumbups").add(t);
			post.addProperty("thumbupCount", n(post, "thumbupCount") + 1);
			MeCalls.notify(stub, s(post, "publishUserId"), call.customer, "12", newsfeedId, s(post, "content"));
		} else if (!status && had) {
			JsonArray thumbups = stub.list("thumbups");
			for (int i = 0; i < thumbups.size(); i++) {
				JsonObject t = thumbups.get(i).getAsJsonObject();
				if (newsfeedId.equals(s(t, "newsfeedId")) && me.equals(s(t, "customerId"))) {
					thumbups.remove(i);
					break;
				}
			}
			post.addProperty("thumbupCount", Math.max(0, n(post, "thumbupCount") - 1));
		}
		post.addProperty("updateTime", ServiceStub.now());
		JsonObject item = new JsonObject();
		item.addProperty("newsfeedId", newsfeedId);
		item.addProperty("thumbupCount", n(post, "thumbupCount"));
		item.addProperty("isThumbup", status);
		return ServiceStub.ok(item, null);
	}

	static JsonObject switchProperty(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		JsonObject target = HouseholdsCalls.link(call.customer, propertyId);
		if (target == null) {
			return ServiceStub.error(1, "您不是该房屋的住户");
		}
		for (JsonElement e : call.customer.getAsJsonArray("properties")) {
			e.getAsJsonObject().addProperty("isDefault", e.getAsJsonObject() == target);
		}
		return ServiceStub.ok(stub.propertyRow(target), null);
	}

	static JsonObject notifyCount(ServiceStub stub, ServiceStub.Call call) {
		String me = s(call.customer, "customerId");
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		int total = 0;
		for (JsonElement e : stub.list("notifies")) {
			JsonObject m = e.getAsJsonObject();
			if (!me.equals(s(m, "customerId")) || b(m, "isRead") || b(m, "isDelete")) continue;
			String type = s(m, "notifyType");
			counts.put(type, (counts.containsKey(type) ? counts.get(type) : 0) + 1);
			total++;
		}
		JsonObject item = new JsonObject();
		for (Map.Entry<String, Integer> c : counts.entrySet()) {
			item.addProperty(c.getKey(), c.getValue());
		}
		item.addProperty("notifyCount", total);
		return ServiceStub.ok(item, null);
	}
}
