package com.ralrerio.stub;

import static com.ralrerio.stub.ServiceStub.s;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * PublishCalls: stand-in (not the real service) for what PublishActivity sends: file/upload,
 * newsfeed/add, fmarket/type/list, fmarket/item/add, repair/add and favour/add.
 *
 * Adds are stored for the caller and the estate of the caller's default property, in the state
 * lists the list calls read: "newsfeeds" (rows as the home feed / DB read them: newsfeedId,
 * publishUserId, publishNickName, objId, avator, content, picUrl, category, categoryColor, commId,
 * commentCount, thumbupCount, createTime, updateTime, isDelete, isThumbup, objVal1..8), "repairs",
 * "favours", "fmarketItems"; market types come from "fmarketTypes" (seed service-seed-publish.json).
 *
 * file/upload keeps the JPEG body in {@link ServiceStub#files} under upload/<n>_<W>x<H>.jpg, with
 * the _M (thumbnail) and _L variants the app asks for, and answers item.fileUrl, a URL served by
 * the stand-in's /stub/ path.
 */
public class PublishCalls {

	public static void register(ServiceStub stub) {
		PublishCalls c = new PublishCalls(stub);
		stub.route("file/upload", true, c::fileUpload);
		stub.route("newsfeed/add", true, c::newsfeedAdd);
		stub.route("fmarket/type/list", true, c::fmarketTypeList);
		stub.route("fmarket/item/add", true, c::fmarketItemAdd);
		stub.route("repair/add", true, c::repairAdd);
		stub.route("favour/add", true, c::favourAdd);
	}

	private final ServiceStub stub;

	private PublishCalls(ServiceStub stub) {
		this.stub = stub;
	}

	static String text(ServiceStub.Call call, String key) {
		String v = call.param(key);
		return v == null ? "" : v;
	}

	/** The caller's default property link ({propertyId, relationType, isDefault}), else the first. */
	static JsonObject defaultLink(JsonObject account) {
		JsonObject first = null;
		if (account != null && account.has("properties")) {
			for (JsonElement e : account.getAsJsonArray("properties")) {
				JsonObject link = e.getAsJsonObject();
				if (first == null) first = link;
				if (link.has("isDefault") && link.get("isDefault").getAsBoolean()) return link;
			}
		}
		return first;
	}

	/** Next id of a list: the largest numeric part of key + 1 (at least base), with that id's prefix ("F3001" → "F3002"). */
	private String nextId(String listName, String key, long base) {
		long max = base - 1;
		String prefix = "";
		for (JsonElement e : stub.list(listName)) {
			String id = s(e.getAsJsonObject(), key);
			String digits = id.replaceAll("^\\D*", "");
			if (digits.length() == 0 || !digits.matches("\\d{1,18}")) continue;
			long n = Long.parseLong(digits);
			if (n > max) {
				max = n;
				prefix = id.substring(0, id.length() - digits.length());
			}
		}
		return prefix + (max + 1);
	}

	/** Comma list of URLs: blanks dropped. */
	static String picUrl(ServiceStub.Call call) {
		StringBuilder sb = new StringBuilder();
		for (String url : text(call, "picUrl").split(",")) {
			if (url.trim().length() == 0) continue;
			if (sb.length() > 0) sb.append(",");
			sb.append(url.trim());
		}
		return sb.toString();
	}

	private static JsonObject checkedContent(ServiceStub.Call call, String key) {
		if (text(call, key).trim().length() == 0) {
			return ServiceStub.error(1, "内容不能为空");
		}
		return null;
	}

	// ------------------------------------------------------------------ file/upload

	/** file/upload: body = JPEG bytes. */
	JsonObject fileUpload(ServiceStub.Call call) throws IOException {
		BufferedImage img = call.body.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(call.body));
		if (img == null) {
			return ServiceStub.error(1, "图片格式不正确");
		}
		int n = stub.files.size() + 1;
		String base;
		do {
			base = "upload/" + call.customer.get("customerId").getAsString() + "_" + n++ + "_"
					+ img.getWidth() + "x" + img.getHeight();
		} while (stub.files.containsKey(base + ".jpg"));
		stub.files.put(base + ".jpg", call.body);
		stub.files.put(base + "_L.jpg", call.body);
		stub.files.put(base + "_M.jpg", thumbnail(img));
		JsonObject item = new JsonObject();
		item.addProperty("fileUrl", s(stub.state, "baseUrl") + base + ".jpg");
		return ServiceStub.ok(item, null);
	}

	/** A JPEG whose longer side is at most 200 px. */
	private static byte[] thumbnail(BufferedImage img) throws IOException {
		double scale = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * scale));
		int h = Math.max(1, (int) (img.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(small, "jpg", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ newsfeed

	/** A newsfeed row of the caller, in the shape of newsfeed/list items. */
	private JsonObject newsfeedRow(ServiceStub.Call call, String category, String content, String picUrl) {
		String time = ServiceStub.now();
		JsonObject row = new JsonObject();
		row.addProperty("newsfeedId", nextId("newsfeeds", "newsfeedId", 1));
		row.addProperty("publishUserId", s(call.customer, "customerId"));
		row.addProperty("publishNickName", s(call.customer, "nickName"));
		row.addProperty("objId", "");
		row.addProperty("avator", s(call.customer, "avator"));
		row.addProperty("content", content);
		row.addProperty("picUrl", picUrl);
		row.addProperty("category", category);
		row.addProperty("categoryColor", "");
		row.addProperty("commId", stub.defaultCommId(call));
		row.addProperty("commentCount", 0);
		row.addProperty("thumbupCount", 0);
		row.addProperty("createTime", time);
		row.addProperty("updateTime", time);
		row.addProperty("isDelete", false);
		row.addProperty("isThumbup", false);
		for (int i = 1; i <= 8; i++) {
			row.addProperty("objVal" + i, "");
		}
		return row;
	}

	/** newsfeed/add {commId, category "1", content, picUrl}: item = the new newsfeed. */
	JsonObject newsfeedAdd(ServiceStub.Call call) {
		JsonObject bad = checkedContent(call, "content");
		if (bad != null) return bad;
		String category = call.param("category") == null ? "1" : call.param("category");
		JsonObject row = newsfeedRow(call, category, text(call, "content"), picUrl(call));
		stub.list("newsfeeds").add(row);
		return ServiceStub.ok(row.deepCopy(), null);
	}

	// ------------------------------------------------------------------ market

	/** fmarket/type/list {commId}: the types of that estate (types without commId are everyone's). */
	JsonObject fmarketTypeList(ServiceStub.Call call) {
		String commId = text(call, "commId");
		JsonArray items = new JsonArray();
		for (JsonElement e : stub.list("fmarketTypes")) {
			JsonObject t = e.getAsJsonObject();
			if (!t.has("commId") || s(t, "commId").equals(commId)) {
				JsonObject row = new JsonObject();
				row.addProperty("typeId", s(t, "typeId"));
				row.addProperty("typeName", s(t, "typeName"));
				items.add(row);
			}
		}
		return ServiceStub.ok(null, items);
	}

	/** The refusal of a market item's text, price or type (as add and edit send them), else null. */
	static JsonObject checkedItem(ServiceStub stub, ServiceStub.Call call) {
		JsonObject bad = checkedContent(call, "itemDesc");
		if (bad != null) return bad;
		try {
			if (Double.parseDouble(text(call, "itemPrice").trim()) < 0) throw new NumberFormatException();
		} catch (NumberFormatException e) {
			return ServiceStub.error(1, "价格格式不正确");
		}
		if (stub.find("fmarketTypes", "typeId", call.param("typeId")) == null) {
			return ServiceStub.error(1, "请选择分类");
		}
		return null;
	}

	/** fmarket/item/add {commId, typeId, itemDesc, itemPrice, picUrl}: item = the new market item. */
	JsonObject fmarketItemAdd(ServiceStub.Call call) {
		JsonObject bad = checkedItem(stub, call);
		if (bad != null) return bad;
		String price = text(call, "itemPrice").trim();
		String time = ServiceStub.now();
		JsonObject row = new JsonObject();
		row.addProperty("itemId", nextId("fmarketItems", "itemId", 1));
		row.addProperty("customerId", s(call.customer, "customerId"));
		row.addProperty("nickName", s(call.customer, "nickName"));
		row.addProperty("avator", s(call.customer, "avator"));
		row.addProperty("commId", stub.defaultCommId(call));
		row.addProperty("typeId", text(call, "typeId"));
		row.addProperty("itemDesc", text(call, "itemDesc"));
		row.addProperty("itemPrice", price);
		row.addProperty("picUrl", picUrl(call));
		row.addProperty("createTime", time);
		row.addProperty("updateTime", time);
		row.addProperty("isDelete", false);
		stub.list("fmarketItems").add(row);
		return ServiceStub.ok(row.deepCopy(), null);
	}

	// ------------------------------------------------------------------ repair

	/**
	 * repair/add {propertyId, category "1" public / "2" family / "3" complaint, content, picUrl}:
	 * a repair of that property (one of the caller's), status "1" (submitted).
	 */
	JsonObject repairAdd(ServiceStub.Call call) {
		JsonObject bad = checkedContent(call, "content");
		if (bad != null) return bad;
		String propertyId = text(call, "propertyId");
		if (HouseholdsCalls.link(call.customer, propertyId) == null) {
			return ServiceStub.error(1, "请先选择您的房屋");
		}
		String category = text(call, "category");
		if (!category.equals("1") && !category.equals("2") && !category.equals("3")) {
			return ServiceStub.error(1, "报修类别不正确");
		}
		String time = ServiceStub.now();
		JsonObject row = new JsonObject();
		row.addProperty("serviceId", nextId("repairs", "serviceId", 1));
		row.addProperty("customerId", s(call.customer, "customerId"));
		row.addProperty("nickName", s(call.customer, "nickName"));
		row.addProperty("propertyId", propertyId);
		row.addProperty("commId", s(stub.estateOf(stub.property(propertyId)), "commId"));
		row.addProperty("category", category);
		row.addProperty("content", text(call, "content"));
		row.addProperty("picUrl", picUrl(call));
		row.addProperty("status", "1");
		row.addProperty("satisfaction", "");
		row.addProperty("createTime", time);
		row.addProperty("updateTime", time);
		row.addProperty("isDelete", false);
		stub.list("repairs").add(row);
		return ServiceStub.ok(row.deepCopy(), null);
	}

	// ------------------------------------------------------------------ favour (help request)

	/**
	 * favour/add {commId, content, picUrl}: item = {favour, newsfeed}; the newsfeed (category "3",
	 * objId = favourId) is the feed row the home feed shows for it.
	 */
	JsonObject favourAdd(ServiceStub.Call call) {
		JsonObject bad = checkedContent(call, "content");
		if (bad != null) return bad;
		String time = ServiceStub.now();
		JsonObject favour = new JsonObject();
		String favourId = nextId("favours", "favourId", 1);
		favour.addProperty("favourId", favourId);
		favour.addProperty("customerId", s(call.customer, "customerId"));
		favour.addProperty("nickName", s(call.customer, "nickName"));
		favour.addProperty("avator", s(call.customer, "avator"));
		favour.addProperty("commId", stub.defaultCommId(call));
		favour.addProperty("content", text(call, "content"));
		favour.addProperty("picUrl", picUrl(call));
		favour.addProperty("commentCount", 0);
		favour.addProperty("isDone", false);
		favour.addProperty("createTime", time);
		favour.addProperty("updateTime", time);
		favour.addProperty("isDelete", false);
		stub.list("favours").add(favour);

		JsonObject feed = newsfeedRow(call, "3", text(call, "content"), picUrl(call));
		feed.addProperty("objId", favourId);
		stub.list("newsfeeds").add(feed);

		JsonObject item = new JsonObject();
		item.add("favour", favour.deepCopy());
		item.add("newsfeed", feed.deepCopy());
		return ServiceStub.ok(item, null);
	}
}
