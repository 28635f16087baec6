package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.s;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * ServicesCalls: stand-in (not the real service) for the nearby services, notices, handbook and
 * meter-reading calls: merchant/categories, merchant/list, merchant/get, content/list, content/get,
 * handbook/list, meterReading/last, meterReading/add.
 *
 * State lists (seed stubs/service-seed-services.json):
 * "merchantCategories" {categoryId, commId, categoryName, picUrl};
 * "merchants" {merchantId, commId, categoryId, merchantName, picUrl, telephone, address, beginTime,
 * endTime, merchantDesc, createTime};
 * "notices" {contentId, commId, title, category "1" notice / "2" activity, publishTime, openUrl or
 * htmlContent, readBy [customerId...]} — a notice belongs to an estate, so every property of it
 * lists it; isRead is answered per user from readBy, and content/get adds the caller to readBy;
 * "handbooks" {handbookId, commId, title, openUrl};
 * "meterReadings" {propertyId, meterType, reading, picUrl, customerId, updateTime} — what
 * meterReading/add stores. The meter types of a property are its estate's meterReadingType.
 */
class ServicesCalls {

	static final int PAGE_SIZE = 20;

	static void register(ServiceStub stub) {
		ServicesCalls c = new ServicesCalls(stub);
		stub.route("merchant/categories", true, c::merchantCategories);
		stub.route("merchant/list", true, c::merchantList);
		stub.route("merchant/get", true, c::merchantGet);
		stub.route("content/list", true, c::contentList);
		stub.route("content/get", true, c::contentGet);
		stub.route("handbook/list", true, c::handbookList);
		stub.route("meterReading/last", true, c::meterReadingLast);
		stub.route("meterReading/add", true, c::meterReadingAdd);
	}

	private final ServiceStub stub;

	private ServicesCalls(ServiceStub stub) {
		this.stub = stub;
	}

	private static String text(ServiceStub.Call call, String key) {
		String v = call.param(key);
		return v == null ? "" : v.trim();
	}

	/** Rows of a list whose key equals value, not deleted. */
	private List<JsonObject> rows(String listName, String key, String value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list(listName)) {
			JsonObject o = e.getAsJsonObject();
			if (s(o, key).equals(value) && !(o.has("isDelete") && o.get("isDelete").getAsBoolean())) {
				out.add(o);
			}
		}
		return out;
	}

	/** One page, newest first by the cursor field: rows strictly older than maxTime, pageSize of them. */
	private static List<JsonObject> page(List<JsonObject> rows, String cursor, ServiceStub.Call call) {
		rows.sort((a, b) -> s(b, cursor).compareTo(s(a, cursor)));
		String maxTime = text(call, "maxTime");
		int size = PAGE_SIZE;
		try {
			size = Integer.parseInt(text(call, "pageSize").replaceAll("\\.0+$", ""));
		} catch (NumberFormatException ignored) {
			// "" or absent: the default page
		}
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : rows) {
			if (maxTime.length() > 0 && s(o, cursor).compareTo(maxTime) >= 0) continue;
			if (out.size() == size) break;
			out.add(o);
		}
		return out;
	}

	/** The estate (top-level property) of a property id, or null. */
	private JsonObject estate(String propertyId) {
		JsonObject p = stub.property(propertyId);
		return p == null ? null : stub.estateOf(p);
	}


	// ------------------------------------------------------------------ merchants

	/** merchant/categories {commId}: the estate's categories. */
	JsonObject merchantCategories(ServiceStub.Call call) {
		JsonArray items = new JsonArray();
		for (JsonObject c : rows("merchantCategories", "commId", text(call, "commId"))) {
			JsonObject row = new JsonObject();
			row.addProperty("categoryId", s(c, "categoryId"));
			row.addProperty("categoryName", s(c, "categoryName"));
			row.addProperty("picUrl", s(c, "picUrl"));
			items.add(row);
		}
		return ServiceStub.ok(null, items);
	}

	private static JsonObject merchantRow(JsonObject m, boolean detail) {
		JsonObject row = new JsonObject();
		for (String key : new String[] { "merchantId", "categoryId", "merchantName", "picUrl", "telephone",
				"address", "createTime" }) {
			row.addProperty(key, s(m, key));
		}
		if (detail) {
			row.addProperty("beginTime", s(m, "beginTime"));
			row.addProperty("endTime", s(m, "endTime"));
			row.addProperty("merchantDesc", s(m, "merchantDesc"));
		}
		return row;
	}

	/** merchant/list {commId, categoryId, pageSize, maxTime}: the category's shops, by createTime. */
	JsonObject merchantList(ServiceStub.Call call) {
		String commId = text(call, "commId");
		List<JsonObject> shops = new ArrayList<JsonObject>();
		for (JsonObject m : rows("merchants", "categoryId", text(call, "categoryId"))) {
			if (s(m, "commId").equals(commId)) shops.add(m);
		}
		JsonArray items = new JsonArray();
		for (JsonObject m : page(shops, "createTime", call)) {
			items.add(merchantRow(m, false));
		}
		return ServiceStub.ok(null, items);
	}

	/** merchant/get {merchantId} */
	JsonObject merchantGet(ServiceStub.Call call) {
		JsonObject m = stub.find("merchants", "merchantId", call.param("merchantId"));
		if (m == null || (m.has("isDelete") && m.get("isDelete").getAsBoolean())) {
			return ServiceStub.error(1, "商家不存在");
		}
		return ServiceStub.ok(merchantRow(m, true), null);
	}

	// ------------------------------------------------------------------ notices

	private static boolean readBy(JsonObject notice, String customerId) {
		if (notice.has("readBy")) {
			for (JsonElement e : notice.getAsJsonArray("readBy")) {
				if (customerId.equals(e.getAsString())) return true;
			}
		}
		return false;
	}

	private static JsonObject noticeRow(JsonObject n, String customerId) {
		JsonObject row = new JsonObject();
		row.addProperty("contentId", s(n, "contentId"));
		row.addProperty("title", s(n, "title"));
		row.addProperty("category", s(n, "category"));
		row.addProperty("publishTime", s(n, "publishTime"));
		if (n.has("openUrl")) row.addProperty("openUrl", s(n, "openUrl"));
		row.addProperty("isRead", readBy(n, customerId));
		return row;
	}

	/** content/list {propertyId, pageSize, maxTime}: the notices of the property's estate, by publishTime. */
	JsonObject contentList(ServiceStub.Call call) {
		String propertyId = text(call, "propertyId");
		JsonObject estate = estate(propertyId);
		if (estate == null || HouseholdsCalls.link(call.customer, propertyId) == null) {
			return ServiceStub.error(1, "房屋信息有误");
		}
		String customerId = s(call.customer, "customerId");
		JsonArray items = new JsonArray();
		for (JsonObject n : page(rows("notices", "commId", s(estate, "commId")), "publishTime", call)) {
			items.add(noticeRow(n, customerId));
		}
		return ServiceStub.ok(null, items);
	}

	/** content/get {contentId}: the notice with its htmlContent or openUrl; marks it read for the caller. */
	JsonObject contentGet(ServiceStub.Call call) {
		JsonObject n = stub.find("notices", "contentId", call.param("contentId"));
		if (n == null || (n.has("isDelete") && n.get("isDelete").getAsBoolean())) {
			return ServiceStub.error(1, "公告不存在");
		}
		String customerId = s(call.customer, "customerId");
		if (!readBy(n, customerId)) {
			if (!n.has("readBy")) n.add("readBy", new JsonArray());
			n.getAsJsonArray("readBy").add(customerId);
		}
		JsonObject item = noticeRow(n, customerId);
		if (n.has("htmlContent")) item.addProperty("htmlContent", s(n, "htmlContent"));
		return ServiceStub.ok(item, null);
	}

	// ------------------------------------------------------------------ handbook

	/** handbook/list {commId}: the estate's handbook entries in their order. */
	JsonObject handbookList(ServiceStub.Call call) {
		JsonArray items = new JsonArray();
		for (JsonObject h : rows("handbooks", "commId", text(call, "commId"))) {
			JsonObject row = new JsonObject();
			row.addProperty("handbookId", s(h, "handbookId"));
			row.addProperty("title", s(h, "title"));
			row.addProperty("openUrl", s(h, "openUrl"));
			items.add(row);
		}
		return ServiceStub.ok(null, items);
	}

	// ------------------------------------------------------------------ meter readings

	/** The checked meter type, or an error answer as text (null when fine). */
	private String meterError(ServiceStub.Call call) {
		String propertyId = text(call, "propertyId");
		JsonObject estate = estate(propertyId);
		if (estate == null || HouseholdsCalls.link(call.customer, propertyId) == null) {
			return "房屋信息有误";
		}
		String type = text(call, "meterType");
		for (String t : s(estate, "meterReadingType").split(",")) {
			if (t.trim().length() > 0 && t.trim().equals(type)) return null;
		}
		return "该房屋未开通此项抄表服务";
	}

	/** The latest stored reading of a property's meter, or null. */
	private JsonObject last(String propertyId, String meterType) {
		JsonObject last = null;
		for (JsonObject r : rows("meterReadings", "propertyId", propertyId)) {
			if (s(r, "meterType").equals(meterType)
					&& (last == null || s(r, "updateTime").compareTo(s(last, "updateTime")) >= 0)) {
				last = r;
			}
		}
		return last;
	}

	/** A reading as plain text: 120.5 -> "120.5", 130.0 -> "130". */
	private static String plain(BigDecimal value) {
		String s = value.stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	/** meterReading/last {propertyId, meterType}: item {reading, updateTime, meterType}, or {} before any. */
	JsonObject meterReadingLast(ServiceStub.Call call) {
		String bad = meterError(call);
		if (bad != null) return ServiceStub.error(1, bad);
		JsonObject item = new JsonObject();
		JsonObject last = last(text(call, "propertyId"), text(call, "meterType"));
		if (last != null) {
			item.addProperty("meterType", s(last, "meterType"));
			item.addProperty("reading", s(last, "reading"));
			item.addProperty("updateTime", s(last, "updateTime"));
		}
		return ServiceStub.ok(item, null);
	}

	/** meterReading/add {propertyId, meterType, reading, picUrl}: refuses a reading below the last one. */
	JsonObject meterReadingAdd(ServiceStub.Call call) {
		String bad = meterError(call);
		if (bad != null) return ServiceStub.error(1, bad);
		BigDecimal reading;
		try {
			reading = new BigDecimal(text(call, "reading"));
		} catch (NumberFormatException e) {
			return ServiceStub.error(1, "读数格式不正确");
		}
		if (reading.signum() < 0) {
			return ServiceStub.error(1, "读数格式不正确");
		}
		JsonObject last = last(text(call, "propertyId"), text(call, "meterType"));
		if (last != null && reading.compareTo(new BigDecimal(s(last, "reading"))) < 0) {
			return ServiceStub.error(1, "本次读数不能小于上次读数" + s(last, "reading"));
		}
		JsonObject row = new JsonObject();
		row.addProperty("propertyId", text(call, "propertyId"));
		row.addProperty("meterType", text(call, "meterType"));
		row.addProperty("reading", plain(reading));
		row.addProperty("picUrl", text(call, "picUrl"));
		row.addProperty("customerId", s(call.customer, "customerId"));
		row.addProperty("updateTime", ServiceStub.now());
		stub.list("meterReadings").add(row);
		return ServiceStub.ok(row.deepCopy(), null);
	}
}
