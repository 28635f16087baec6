package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * HouseholdsCalls: stand-in (not the real service) for the calls of my properties
 * (HousePropertyActivity, HousePropertyAddActivity) and households (HouseholdsActivity,
 * HouseholdsOprationActivity).
 *
 * A user's properties are the links in accounts[].properties {propertyId, relationType,
 * isDefault}; relationType 1 is the owner. Only an owner manages a property's residents,
 * verification requests and invite codes.
 * - customer/property/add {propertyId, relationType}: links a room (isEnd) to the caller; answers
 *   the property row as login lists it.
 * - customer/property/delete {propertyId}: unlinks one of the caller's properties (not the
 *   current one); answers {propertyId, isDelete:true}.
 * - customer/list: per owned property {propertyId, propertyDesc, customers:[{customerId, fullName,
 *   cellphone, relationType}]}, the other accounts linked to it.
 * - customer/add {propertyId, relationType, cellphone, password (as typed), fullName}: a new
 *   account (password stored as MD5, as login sends it) linked to the owner's property.
 * - customer/delete {propertyId, customerId}: unlinks a resident of the owner's property.
 * - verifyRequest/list: per owned property {propertyId, propertyDesc, verifyRequests:[{requestId,
 *   customerId, fullName, cellphone, relationType, createTime}]}, the pending ones (dealStatus 0).
 * - verifyRequest/approve {requestId, dealStatus 1|2}: 1 links the requester with the relation
 *   asked for, 2 refuses; either way the request is dealt with.
 * - inviteCode/list: per owned property {propertyId, propertyDesc, inviteCodes:[{inviteCode,
 *   useStatus, fullName}]} from the state list "inviteCodes" (customer/register uses a code once
 *   and writes useStatus 1 and the new user's fullName).
 * - inviteCode/get {propertyId}: a fresh 6-digit code for the property (relationType 2).
 * Seed (service-seed-households.json): "householdAccounts" (added to "accounts" at start) and
 * "verifyRequests" (one pending).
 */
final class HouseholdsCalls {

	private HouseholdsCalls() {
	}

	static void register(final ServiceStub stub) {
		for (JsonElement e : stub.list("householdAccounts")) {
			if (stub.accountById(s(e.getAsJsonObject(), "customerId")) == null) {
				stub.list("accounts").add(e.deepCopy());
			}
		}
		stub.route("customer/property/add", true, call -> propertyAdd(stub, call));
		stub.route("customer/property/delete", true, call -> propertyDelete(stub, call));
		stub.route("customer/list", true, call -> customerList(stub, call));
		stub.route("customer/add", true, call -> customerAdd(stub, call));
		stub.route("customer/delete", true, call -> customerDelete(stub, call));
		stub.route("verifyRequest/list", true, call -> verifyList(stub, call));
		stub.route("verifyRequest/approve", true, call -> verifyApprove(stub, call));
		stub.route("inviteCode/list", true, call -> inviteList(stub, call));
		stub.route("inviteCode/get", true, call -> inviteGet(stub, call));
	}

	private static JsonArray links(JsonObject account) {
		if (!account.has("properties")) account.add("properties", new JsonArray());
		return account.getAsJsonArray("properties");
	}

	/** The account's link to the property, or null. */
	static JsonObject link(JsonObject account, String propertyId) {
		for (JsonElement e : links(account)) {
			if (s(e.getAsJsonObject(), "propertyId").equals(propertyId)) return e.getAsJsonObject();
		}
		return null;
	}

	private static boolean owns(JsonObject account, String propertyId) {
		return "1".equals(s(link(account, propertyId), "relationType"));
	}

	private static JsonObject notOwner() {
		return ServiceStub.error(1, "只有业主可以管理该房屋的住户");
	}

	/** {propertyId, propertyDesc} of one owned property, with the rows under itemName. */
	private static JsonObject group(ServiceStub stub, JsonObject link, String itemName, JsonArray rows) {
		JsonObject g = new JsonObject();
		g.addProperty("propertyId", s(link, "propertyId"));
		g.addProperty("propertyDesc", s(stub.propertyRow(link), "propertyDesc"));
		g.add(itemName, rows);
		return g;
	}

	static JsonObject propertyAdd(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		JsonObject room = stub.property(propertyId);
		if (room == null || !(room.has("isEnd") && room.get("isEnd").getAsBoolean())) {
			return ServiceStub.error(1, "请选择房屋");
		}
		if (link(call.customer, propertyId) != null) {
			return ServiceStub.error(1, "您已添加该房产");
		}
		JsonObject link = new JsonObject();
		link.addProperty("propertyId", propertyId);
		link.addProperty("relationType", call.param("relationType") == null ? "1" : call.param("relationType"));
		link.addProperty("isDefault", links(call.customer).size() == 0);
		links(call.customer).add(link);
		return ServiceStub.ok(stub.propertyRow(link), null);
	}

	static JsonObject propertyDelete(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		JsonObject link = link(call.customer, propertyId);
		if (link == null) {
			return ServiceStub.error(1, "您未添加该房产");
		}
		if (link.has("isDefault") && link.get("isDefault").getAsBoolean()) {
			return ServiceStub.error(1, "不能删除当前房产");
		}
		links(call.customer).remove(link);
		JsonObject item = new JsonObject();
		item.addProperty("propertyId", propertyId);
		item.addProperty("isDelete", true);
		return ServiceStub.ok(item, null);
	}

	static JsonObject customerList(ServiceStub stub, ServiceStub.Call call) {
		String me = s(call.customer, "customerId");
		JsonArray items = new JsonArray();
		for (JsonElement l : links(call.customer)) {
			JsonObject mine = l.getAsJsonObject();
			if (!"1".equals(s(mine, "relationType"))) continue;
			JsonArray customers = new JsonArray();
			for (JsonElement a : stub.list("accounts")) {
				JsonObject account = a.getAsJsonObject();
				JsonObject link = link(account, s(mine, "propertyId"));
				if (link == null || me.equals(s(account, "customerId"))) continue;
				JsonObject row = new JsonObject();
				row.addProperty("customerId", s(account, "customerId"));
				row.addProperty("fullName", s(account, "fullName"));
				row.addProperty("cellphone", s(account, "phone"));
				row.addProperty("relationType", s(link, "relationType"));
				customers.add(row);
			}
			items.add(group(stub, mine, "customers", customers));
		}
		return ServiceStub.ok(null, items);
	}

	static JsonObject customerAdd(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		if (!owns(call.customer, propertyId)) return notOwner();
		String phone = call.param("cellphone");
		if (stub.account(phone) != null) {
			return ServiceStub.error(1, "该手机号已注册");
		}
		JsonObject account = stub.newAccount(phone, call.param("fullName"), call.param("fullName"),
				ServiceStub.md5(call.param("password")), propertyId, call.param("relationType"));
		JsonObject item = new JsonObject();
		item.addProperty("customerId", s(account, "customerId"));
		item.addProperty("fullName", s(account, "fullName"));
		item.addProperty("cellphone", phone);
		item.addProperty("relationType", s(link(account, propertyId), "relationType"));
		return ServiceStub.ok(item, null);
	}

	static JsonObject customerDelete(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		if (!owns(call.customer, propertyId)) return notOwner();
		JsonObject resident = stub.accountById(call.param("customerId"));
		JsonObject link = resident == null ? null : link(resident, propertyId);
		if (link == null || resident == call.customer) {
			return ServiceStub.error(1, "该住户不属于此房屋");
		}
		links(resident).remove(link);
		if (link.has("isDefault") && link.get("isDefault").getAsBoolean() && links(resident).size() > 0) {
			links(resident).get(0).getAsJsonObject().addProperty("isDefault", true);
		}
		return ServiceStub.ok();
	}

	static JsonObject verifyList(ServiceStub stub, ServiceStub.Call call) {
		JsonArray items = new JsonArray();
		for (JsonElement l : links(call.customer)) {
			JsonObject mine = l.getAsJsonObject();
			if (!"1".equals(s(mine, "relationType"))) continue;
			JsonArray rows = new JsonArray();
			for (JsonElement e : stub.list("verifyRequests")) {
				JsonObject r = e.getAsJsonObject();
				if (!s(r, "propertyId").equals(s(mine, "propertyId")) || !"0".equals(s(r, "dealStatus"))) continue;
				JsonObject requester = stub.accountById(s(r, "customerId"));
				JsonObject row = new JsonObject();
				row.addProperty("requestId", s(r, "requestId"));
				row.addProperty("customerId", s(r, "customerId"));
				row.addProperty("fullName", s(requester, "fullName"));
				row.addProperty("cellphone", s(requester, "phone"));
				row.addProperty("relationType", s(r, "relationType"));
				row.addProperty("createTime", s(r, "createTime"));
				rows.add(row);
			}
			items.add(group(stub, mine, "verifyRequests", rows));
		}
		return ServiceStub.ok(null, items);
	}

	static JsonObject verifyApprove(ServiceStub stub, ServiceStub.Call call) {
		JsonObject request = stub.find("verifyRequests", "requestId", call.param("requestId"));
		if (request == null) {
			return ServiceStub.error(1, "验证请求不存在");
		}
		if (!owns(call.customer, s(request, "propertyId"))) return notOwner();
		if (!"0".equals(s(request, "dealStatus"))) {
			return ServiceStub.error(1, "该请求已处理");
		}
		String status = call.param("dealStatus");
		if (!"1".equals(status) && !"2".equals(status)) {
			return ServiceStub.error(1, "处理结果无效");
		}
		request.addProperty("dealStatus", status);
		request.addProperty("dealTime", ServiceStub.now());
		JsonObject requester = stub.accountById(s(request, "customerId"));
		if ("1".equals(status) && requester != null && link(requester, s(request, "propertyId")) == null) {
			JsonObject link = new JsonObject();
			link.addProperty("propertyId", s(request, "propertyId"));
			link.addProperty("relationType", s(request, "relationType"));
			link.addProperty("isDefault", links(requester).size() == 0);
			links(requester).add(link);
		}
		return ServiceStub.ok();
	}

	static JsonObject inviteList(ServiceStub stub, ServiceStub.Call call) {
		JsonArray items = new JsonArray();
		for (JsonElement l : links(call.customer)) {
			JsonObject mine = l.getAsJsonObject();
			if (!"1".equals(s(mine, "relationType"))) continue;
			JsonArray codes = new JsonArray();
			for (JsonElement e : stub.list("inviteCodes")) {
				JsonObject c = e.getAsJsonObject();
				if (!s(c, "propertyId").equals(s(mine, "propertyId"))) continue;
				JsonObject row = new JsonObject();
				row.addProperty("inviteCode", s(c, "inviteCode"));
				row.addProperty("useStatus", "1".equals(s(c, "useStatus")) ? "1" : "0");
				row.addProperty("fullName", s(c, "fullName"));
				JsonObject user = stub.accountById(s(c, "customerId"));
				if (user != null) {
					row.addProperty("customerId", s(user, "customerId"));
					row.addProperty("cellphone", s(user, "phone"));
					row.addProperty("relationType", s(c, "relationType"));
				}
				codes.add(row);
			}
			items.add(group(stub, mine, "inviteCodes", codes));
		}
		return ServiceStub.ok(null, items);
	}

	static JsonObject inviteGet(ServiceStub stub, ServiceStub.Call call) {
		String propertyId = call.param("propertyId");
		if (!owns(call.customer, propertyId)) return notOwner();
		String code;
		do {
			code = String.format("%06d", (int) (Math.random() * 1000000));
		} while (stub.find("inviteCodes", "inviteCode", code) != null);
		JsonObject invite = new JsonObject();
		invite.addProperty("inviteCode", code);
		invite.addProperty("propertyId", propertyId);
		invite.addProperty("relationType", "2");
		invite.addProperty("useStatus", "0");
		invite.addProperty("ownerId", s(call.customer, "customerId"));
		invite.addProperty("createTime", ServiceStub.now());
		stub.list("inviteCodes").add(invite);
		JsonObject item = new JsonObject();
		item.addProperty("inviteCode", code);
		item.addProperty("propertyId", propertyId);
		item.addProperty("useStatus", "0");
		return ServiceStub.ok(item, null);
	}
}
