package com.ralrerio.stub;

import static com.ralrerio.stub.PublishCalls.text;
import static com.ralrerio.stub.ServiceStub.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * MarketCalls: stand-in (not the real service) for "my publications" and the market item editor:
 *
 * - fmarket/item/list {commId, customerId, pageIndex (1-based)}: the user's live market items of
 *   that estate (state list "fmarketItems", the one fmarket/item/add of PublishCalls fills), newest
 *   first, {@link #PAGE_SIZE} a page, answered as item.items (where MyPublishActivity reads them).
 * - fmarket/item/edit {itemId, typeId, itemDesc, itemPrice, picUrl}: changes one of the caller's
 *   own items; item = the stored item.
 * - fmarket/item/delete {itemId = "id1,id2"}: marks the caller's items isDelete:true; nothing is
 *   deleted when one of the ids is not the caller's live item.
 * - newsfeed/delete {newsfeedId = "id1,id2"}: marks the caller's own posts (state list "newsfeeds",
 *   read by newsfeed/list of HomeCalls) isDelete:true and answers them as items; nothing is deleted
 *   when one of the ids is not the caller's live post.
 *
 * Seed: stubs/service-seed-market.json (a few market items).
 */
final class MarketCalls {

	static final int PAGE_SIZE = 20;

	private MarketCalls() {
	}

	static void register(final ServiceStub stub) {
		stub.route("fmarket/item/list", true, call -> itemList(stub, call));
		stub.route("fmarket/item/edit", true, call -> itemEdit(stub, call));
		stub.route("fmarket/item/delete", true, call -> itemDelete(stub, call));
		stub.route("newsfeed/delete", true, call -> newsfeedDelete(stub, call));
	}

	private static boolean deleted(JsonObject o) {
		return o.has("isDelete") && !o.get("isDelete").isJsonNull() && o.get("isDelete").getAsBoolean();
	}

	/** The non-blank ids of a comma list. */
	private static List<String> ids(ServiceStub.Call call, String key) {
		List<String> ids = new ArrayList<String>();
		for (String id : text(call, key).split(",")) {
			if (id.trim().length() > 0) ids.add(id.trim());
		}
		return ids;
	}

	/** The caller's live rows of a list with these ids, or null when one of them is not such a row. */
	private static List<JsonObject> ownRows(ServiceStub stub, String listName, String idKey, String ownerKey,
			List<String> ids, String me) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (String id : ids) {
			JsonObject row = stub.find(listName, idKey, id);
			if (row == null || deleted(row) || !me.equals(s(row, ownerKey))) return null;
			if (!rows.contains(row)) rows.add(row);
		}
		return rows;
	}

	static JsonObject itemList(ServiceStub stub, ServiceStub.Call call) {
		String commId = stub.commId(call);
		String customerId = text(call, "customerId");
		if (customerId.length() == 0) customerId = s(call.customer, "customerId");
		int pageIndex;
		try {
			pageIndex = Math.max(1, Integer.parseInt(text(call, "pageIndex")));
		} catch (NumberFormatException e) {
			pageIndex = 1;
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list("fmarketItems")) {
			JsonObject item = e.getAsJsonObject();
			if (commId.equals(s(item, "commId")) && customerId.equals(s(item, "customerId")) && !deleted(item)) {
				rows.add(item);
			}
		}
		Collections.sort(rows, (x, y) -> s(y, "createTime").compareTo(s(x, "createTime")));
		JsonArray items = new JsonArray();
		for (int i = (pageIndex - 1) * PAGE_SIZE; i < rows.size() && items.size() < PAGE_SIZE; i++) {
			JsonObject row = rows.get(i).deepCopy();
			row.addProperty("isDelete", false);
			items.add(row);
		}
		JsonObject item = new JsonObject();
		item.addProperty("pageIndex", pageIndex);
		item.addProperty("totalCount", rows.size());
		item.add("items", items);
		return ServiceStub.ok(item, null);
	}

	static JsonObject itemEdit(ServiceStub stub, ServiceStub.Call call) {
		JsonObject item = stub.find("fmarketItems", "itemId", call.param("itemId"));
		if (item == null || deleted(item)) {
			return ServiceStub.error(1, "该商品不存在或已删除");
		}
		if (!s(call.customer, "customerId").equals(s(item, "customerId"))) {
			return ServiceStub.error(1, "只能编辑自己发布的商品");
		}
		JsonObject bad = PublishCalls.checkedItem(stub, call);
		if (bad != null) return bad;
		item.addProperty("typeId", text(call, "typeId"));
		item.addProperty("itemDesc", text(call, "itemDesc"));
		item.addProperty("itemPrice", text(call, "itemPrice").trim());
		item.addProperty("picUrl", PublishCalls.picUrl(call));
		item.addProperty("updateTime", ServiceStub.now());
		return ServiceStub.ok(item.deepCopy(), null);
	}

	static JsonObject itemDelete(ServiceStub stub, ServiceStub.Call call) {
		return deleteOwn(stub, call, "fmarketItems", "itemId", "customerId", "商品不存在或不是您发布的");
	}

	static JsonObject newsfeedDelete(ServiceStub stub, ServiceStub.Call call) {
		return deleteOwn(stub, call, "newsfeeds", "newsfeedId", "publishUserId", "动态不存在或不是您发布的");
	}

	/** Marks deleted the caller's own rows of a list named by a comma list of ids; answers them. */
	private static JsonObject deleteOwn(ServiceStub stub, ServiceStub.Call call, String list, String idKey,
			String ownerKey, String refusal) {
		List<String> ids = ids(call, idKey);
		List<JsonObject> rows = ownRows(stub, list, idKey, ownerKey, ids, s(call.customer, "customerId"));
		if (ids.isEmpty() || rows == null) {
			return ServiceStub.error(1, refusal);
		}
		String time = ServiceStub.now();
		JsonArray items = new JsonArray();
		for (JsonObject row : rows) {
			row.addProperty("isDelete", true);
			row.addProperty("updateTime", time);
			items.add(row.deepCopy());
		}
		return ServiceStub.ok(null, items);
	}
}
