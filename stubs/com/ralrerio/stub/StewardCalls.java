package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.s;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * StewardCalls: stand-in (not the real service) for the steward tab, repairs and complaints, and
 * property bills with a billing stand-in for payment.
 *
 * - housekeep/preferences {commId}: the estate's banners and service icons (seed
 *   "housekeepPreferences", keyed by commId).
 * - repair/list {propertyId, pageSize, [maxTime]}: the caller's repairs of one of the caller's
 *   properties ("repairs", also written by PublishCalls' repair/add), newest first, older than
 *   maxTime. Status "1" submitted, "2" in hand, "3" finished (to rate), "4" rated, "5" cancelled.
 * - repair/cancel {serviceId}: only the caller's own, only while "1" or "2"; becomes "5".
 * - repair/progress {serviceId}: the steps the repair went through (its "progress": handleTime,
 *   desc, status "1" accepted / "2" in hand / "3" done), newest first.
 * - repair/rate {serviceId, satisfaction 1..5}: only a finished one ("3"), once; becomes "4".
 * - bill/list {propertyId, billStatus "0" unpaid | "1" paid, pageSize, [maxTime]}: the bills of
 *   one of the caller's properties ("bills"), newest first, older than maxTime.
 * - order/create {orderType, orderItem "billId@###name@###amount@###1[,...]", payType, [remark]}:
 *   an order ("orders") for unpaid bills of the caller's properties; answers item.orderId. The
 *   order stays unpaid: the pay page does not pay it. Only a test's own call to
 *   {@link #payOrder} marks the order and its bills paid.
 * Repairs change status only through these calls, the seed, or a test's call to
 * {@link #finishRepair}.
 */
public final class StewardCalls {

	private StewardCalls() {
	}

	static void register(final ServiceStub stub) {
		stub.route("housekeep/preferences", true, call -> preferences(stub, call));
		stub.route("repair/list", true, call -> repairList(stub, call));
		stub.route("repair/cancel", true, call -> repairCancel(stub, call));
		stub.route("repair/progress", true, call -> repairProgress(stub, call));
		stub.route("repair/rate", true, call -> repairRate(stub, call));
		stub.route("bill/list", true, call -> billList(stub, call));
		stub.route("order/create", true, call -> orderCreate(stub, call));
	}

	private static boolean deleted(JsonObject o) {
		return o.has("isDelete") && !o.get("isDelete").isJsonNull() && o.get("isDelete").getAsBoolean();
	}


	private static int pageSize(ServiceStub.Call call) {
		try {
			int n = Integer.parseInt(call.param("pageSize"));
			return n > 0 ? n : 20;
		} catch (Exception e) {
			return 20;
		}
	}

	/** Rows newest first by createTime, older than maxTime when given, at most pageSize. */
	private static JsonArray page(List<JsonObject> rows, ServiceStub.Call call) {
		rows.sort((a, b) -> s(b, "createTime").compareTo(s(a, "createTime")));
		String maxTime = call.param("maxTime");
		int size = pageSize(call);
		JsonArray items = new JsonArray();
		for (JsonObject row : rows) {
			if (items.size() >= size) break;
			if (maxTime != null && maxTime.length() > 0 && s(row, "createTime").compareTo(maxTime) >= 0) continue;
			JsonObject copy = row.deepCopy();
			copy.remove("progress");
			items.add(copy);
		}
		return items;
	}

	// ------------------------------------------------------------------ steward tab

	static JsonObject preferences(ServiceStub stub, ServiceStub.Call call) {
		String commId = call.param("commId");
		if (commId == null || stub.find("properties", "commId", commId) == null) {
			return ServiceStub.error(1, "小区不存在");
		}
		JsonObject prefs = stub.section("housekeepPreferences");
		JsonObject item = prefs.has(commId) ? prefs.getAsJsonObject(commId).deepCopy() : new JsonObject();
		if (!item.has("banners")) item.add("banners", new JsonArray());
		if (!item.has("icons")) item.add("icons", new JsonArray());
		return ServiceStub.ok(item, null);
	}

	// ------------------------------------------------------------------ repairs

	static JsonObject repairList(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		if (HouseholdsCalls.link(call.customer, propertyId) == null) {
			return ServiceStub.error(1, "请先选择您的房屋");
		}
		String me = s(call.customer, "customerId");
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list("repairs")) {
			JsonObject r = e.getAsJsonObject();
			if (!deleted(r) && propertyId.equals(s(r, "propertyId")) && me.equals(s(r, "customerId"))) {
				rows.add(r);
			}
		}
		return ServiceStub.ok(null, page(rows, call));
	}

	/** The caller's own repair, or null. */
	private static JsonObject ownRepair(ServiceStub stub, ServiceStub.Call call) {
		JsonObject r = stub.find("repairs", "serviceId", call.param("serviceId"));
		if (r == null || deleted(r) || !s(call.customer, "customerId").equals(s(r, "customerId"))) return null;
		return r;
	}

	static JsonObject repairCancel(ServiceStub stub, ServiceStub.Call call) {
		JsonObject r = ownRepair(stub, call);
		if (r == null) {
			return ServiceStub.error(1, "报修不存在");
		}
		String status = s(r, "status");
		if (status.equals("5")) {
			return ServiceStub.error(1, "该报修已取消");
		}
		if (!status.equals("1") && !status.equals("2")) {
			return ServiceStub.error(1, "已完成的报修不能取消");
		}
		r.addProperty("status", "5");
		r.addProperty("updateTime", ServiceStub.now());
		return ServiceStub.ok();
	}

	static JsonObject repairProgress(ServiceStub stub, ServiceStub.Call call) {
		JsonObject r = ownRepair(stub, call);
		if (r == null) {
			return ServiceStub.error(1, "报修不存在");
		}
		List<JsonObject> steps = new ArrayList<JsonObject>();
		if (r.has("progress")) {
			for (JsonElement e : r.getAsJsonArray("progress")) {
				steps.add(e.getAsJsonObject());
			}
		}
		steps.sort((a, b) -> s(b, "handleTime").compareTo(s(a, "handleTime")));
		JsonArray items = new JsonArray();
		for (JsonObject step : steps) {
			items.add(step.deepCopy());
		}
		return ServiceStub.ok(null, items);
	}

	static JsonObject repairRate(ServiceStub stub, ServiceStub.Call call) {
		JsonObject r = ownRepair(stub, call);
		if (r == null) {
			return ServiceStub.error(1, "报修不存在");
		}
		if (s(r, "status").equals("4")) {
			return ServiceStub.error(1, "该报修已评价");
		}
		if (!s(r, "status").equals("3")) {
			return ServiceStub.error(1, "报修完成后才能评价");
		}
		int stars;
		try {
			stars = Integer.parseInt(call.param("satisfaction"));
		} catch (Exception e) {
			stars = 0;
		}
		if (stars < 1 || stars > 5) {
			return ServiceStub.error(1, "请选择评分");
		}
		r.addProperty("status", "4");
		r.addProperty("satisfaction", String.valueOf(stars));
		r.addProperty("updateTime", ServiceStub.now());
		return ServiceStub.ok();
	}

	/** For tests: the service finishes a repair (a "done" step, status "3"). */
	public static void finishRepair(ServiceStub stub, String serviceId, String desc) {
		synchronized (stub) {
			JsonObject r = stub.find("repairs", "serviceId", serviceId);
			if (!r.has("progress")) r.add("progress", new JsonArray());
			JsonObject step = new JsonObject();
			step.addProperty("handleTime", ServiceStub.now());
			step.addProperty("desc", desc);
			step.addProperty("status", "3");
			r.getAsJsonArray("progress").add(step);
			r.addProperty("status", "3");
			r.addProperty("updateTime", ServiceStub.now());
		}
	}

	// ------------------------------------------------------------------ bills and orders

	static JsonObject billList(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		if (HouseholdsCalls.link(call.customer, propertyId) == null) {
			return ServiceStub.error(1, "请先选择您的房屋");
		}
		String status = call.param("billStatus");
		if (!"0".equals(status) && !"1".equals(status)) {
			return ServiceStub.error(1, "账单状态不正确");
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : stub.list("bills")) {
			JsonObject b = e.getAsJsonObject();
			if (!deleted(b) && propertyId.equals(s(b, "propertyId")) && status.equals(s(b, "billStatus"))) {
				rows.add(b);
			}
		}
		return ServiceStub.ok(null, page(rows, call));
	}

	static JsonObject orderCreate(ServiceStub stub, ServiceStub.Call call) {
		String orderItem = call.param("orderItem");
		if (!"1".equals(call.param("orderType")) || orderItem == null || orderItem.length() == 0) {
			return ServiceStub.error(1, "订单内容不正确");
		}
		JsonArray billIds = new JsonArray();
		BigDecimal total = BigDecimal.ZERO;
		for (String entry : orderItem.split(",", -1)) {
			String[] f = entry.split("@###", -1);
			if (f.length != 4 || !f[3].equals("1")) {
				return ServiceStub.error(1, "订单内容不正确");
			}
			JsonObject bill = stub.find("bills", "billId", f[0]);
			if (bill == null || deleted(bill) || HouseholdsCalls.link(call.customer, s(bill, "propertyId")) == null) {
				return ServiceStub.error(1, "账单不存在");
			}
			if (!s(bill, "billStatus").equals("0") || billIds.contains(bill.get("billId"))) {
				return ServiceStub.error(1, "账单已缴费");
			}
			BigDecimal amount;
			try {
				amount = new BigDecimal(f[2]);
			} catch (NumberFormatException e) {
				return ServiceStub.error(1, "订单内容不正确");
			}
			if (amount.compareTo(new BigDecimal(s(bill, "billingAmount"))) != 0) {
				return ServiceStub.error(1, "账单金额不符");
			}
			billIds.add(bill.get("billId"));
			total = total.add(amount);
		}
		JsonObject order = new JsonObject();
		order.addProperty("orderId", String.valueOf(100001 + stub.list("orders").size()));
		order.addProperty("customerId", s(call.customer, "customerId"));
		order.addProperty("orderType", call.param("orderType"));
		order.addProperty("payType", call.param("payType"));
		order.add("billIds", billIds);
		order.addProperty("totalAmount", total.toPlainString());
		order.addProperty("payStatus", "0");
		order.addProperty("createTime", ServiceStub.now());
		stub.list("orders").add(order);
		JsonObject item = new JsonObject();
		item.addProperty("orderId", s(order, "orderId"));
		item.addProperty("totalAmount", s(order, "totalAmount"));
		return ServiceStub.ok(item, null);
	}

	/** For tests: the payment of an order goes through; its bills become paid. */
	public static void payOrder(ServiceStub stub, String orderId) {
		synchronized (stub) {
			JsonObject order = stub.find("orders", "orderId", orderId);
			String time = ServiceStub.now();
			order.addProperty("payStatus", "1");
			for (JsonElement id : order.getAsJsonArray("billIds")) {
				JsonObject bill = stub.find("bills", "billId", id.getAsString());
				bill.addProperty("billStatus", "1");
				bill.addProperty("updateTime", time);
			}
		}
	}
}
