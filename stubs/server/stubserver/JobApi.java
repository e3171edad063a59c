/*
 * Part of the stand-in for the app's backend server: part-time jobs and student groups.
 * Jobs and groups come from the seed (keys "jobs" and "organizations"); a job's dates are days from today.
 * Kept per user: the sign-ups with their states, and the one group a user belongs to.
 * The user's school and city are user.info "school" and "city" (names, as the seed's groups carry them);
 * a user without a school has not completed the profile, so a sign-up answers start 2.
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the job and group calls from in-memory maps that every reset rebuilds from the seed: load
 * copies each seeded job, starts its sign_up_number from "signed", and clears all sign-ups and
 * memberships. The list calls (index, organizationJob, myJobs) build their rows with row and cut
 * them with page into pages of ten, where page 1 or lower starts at the first row. A sign-up moves
 * through SIGNED, HIRED, AT_WORK and OVER: signUpJob and signUp add one and raise sign_up_number,
 * cancelJob sets OVER and lowers it, setState stands in for the publisher, and delJob removes only
 * OVER entries. All dates are today plus start_in, so one seed gives later dates on later days.
 * The handlers and the public accessors for tests are synchronized on the class, so they run one
 * at a time.
 */
public class JobApi {

	/** sign-up states, as the sign-up tabs of the app ask for them (j_start; 4 asks for all) */
	public static final int SIGNED = 0, HIRED = 1, AT_WORK = 2, OVER = 3;
	static final int PAGE_SIZE = 10;
	static final String[] SETTLEMENTS = {"日结", "周结", "月结", "完工结", "面议"};

	static final Map<Integer, JSONObject> jobs = new LinkedHashMap<Integer, JSONObject>();
	/** user id -> job id -> {state, time}, newest last */
	static final Map<Integer, LinkedHashMap<Integer, JSONObject>> signUps = new HashMap<Integer, LinkedHashMap<Integer, JSONObject>>();
	/** user id -> id of the group the user joined */
	static final Map<Integer, Integer> members = new HashMap<Integer, Integer>();

	static void register() {
		StubServer.onReset(JobApi::reset);
		AccountApi.figures.add(JobApi::figures);
		StubServer.route("PartTimeJob", "index", JobApi::index);
		StubServer.route("PartTimeJob", "organizationJob", JobApi::organizationJob);
		StubServer.route("PartTimeJob", "jobDetailed", JobApi::jobDetailed);
		StubServer.route("PartTimeJob", "signUpJob", JobApi::signUpJob);
		StubServer.route("My", "job", JobApi::myJobs);
		StubServer.route("My", "cancelJob", JobApi::cancelJob);
		StubServer.route("My", "delJob", JobApi::delJob);
		StubServer.route("Organization", "CurrentSchoolOrganization", req -> groups(req, "school"));
		StubServer.route("Organization", "CurrentCityOrganization", req -> groups(req, "city"));
		StubServer.route("Organization", "CurrentAllOrganization", req -> groups(req, null));
		StubServer.route("Organization", "organizationInfo", JobApi::organizationInfo);
		StubServer.route("Organization", "joinOrganization", JobApi::joinOrganization);
		StubServer.route("Organization", "divorcedOrganization", JobApi::divorcedOrganization);
	}

	static synchronized void reset() {
		try {
			load();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void load() throws Exception {
		jobs.clear();
		signUps.clear();
		members.clear();
		JSONArray seeded = StubServer.seed().optJSONArray("jobs");
		for (int i = 0; seeded != null && i < seeded.length(); i++) {
			JSONObject job = new JSONObject(seeded.getJSONObject(i).toString());
			job.put("sign_up_number", job.getInt("signed"));
			jobs.put(job.getInt("id"), job);
		}
	}

	// ---- what tests and other parts of the server may read or set ----

	public static synchronized JSONObject job(int id) {
		return jobs.get(id);
	}

	/** the state of the user's sign-up for the job, -1 when there is none */
	public static synchronized int state(int userId, int jobId) throws Exception {
		JSONObject signUp = mine(userId).get(jobId);
		return signUp == null ? -1 : signUp.getInt("state");
	}

	/** what the job's publisher does: hires the user, puts him to work or ends the job */
	public static synchronized void setState(int userId, int jobId, int state) throws Exception {
		mine(userId).get(jobId).put("state", state);
	}

	/** a sign-up made elsewhere (as signUpJob makes it) */
	public static synchronized void signUp(Users.User user, int jobId) throws Exception {
		mine(user.id).put(jobId, new JSONObject().put("state", SIGNED)
				.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
		JSONObject job = jobs.get(jobId);
		job.put("sign_up_number", job.getInt("sign_up_number") + 1);
	}

	/** the id of the user's group, 0 when none */
	public static synchronized int groupOf(int userId) {
		Integer id = members.get(userId);
		return id == null ? 0 : id;
	}

	/** the Mine tab's and the profile's figures of the user's group */
	static void figures(Users.User user, JSONObject data) throws Exception {
		int group = groupOf(user.id);
		if (data.has("organization_start")) {
			data.put("organization_start", group != 0 ? 1 : 0);
		}
		if (data.has("user_organization_start")) {
			data.put("user_organization_start", group != 0 ? 2 : CreditApi.basicDone(user) ? 1 : 0).put("organization", group);
		}
	}

	static LinkedHashMap<Integer, JSONObject> mine(int userId) {
		LinkedHashMap<Integer, JSONObject> map = signUps.get(userId);
		if (map == null) {
			map = new LinkedHashMap<Integer, JSONObject>();
			signUps.put(userId, map);
		}
		return map;
	}

	// ---- jobs ----

	static LocalDate startDay(JSONObject job) throws Exception {
		return LocalDate.now().plusDays(job.getInt("start_in"));
	}

	static LocalDate endDay(JSONObject job) throws Exception {
		return startDay(job).plusDays(job.getInt("days") - 1);
	}

	static String day(LocalDate date) {
		return date.format(DateTimeFormatter.ofPattern("MM月dd日"));
	}

	/** the duration class of the job_time filter from the daily hours: 1 up to 2h, 2 up to 4h, 3 up to 8h, 4 more */
	static int hoursClass(JSONObject job) throws Exception {
		JSONArray times = job.getJSONArray("times");
		int minutes = 0;
		for (int i = 0; i < times.length(); i++) {
			LocalTime start = LocalTime.parse(times.getJSONArray(i).getString(0));
			LocalTime end = LocalTime.parse(times.getJSONArray(i).getString(1));
			minutes += (end.toSecondOfDay() - start.toSecondOfDay()) / 60;
		}
		return minutes <= 120 ? 1 : minutes <= 240 ? 2 : minutes <= 480 ? 3 : 4;
	}

	/** a row of the job lists */
	static JSONObject row(JSONObject job) throws Exception {
		boolean oneDay = job.getInt("days") == 1;
		return new JSONObject()
				.put("id", job.getInt("id"))
				.put("job_img", StubServer.imageUrl(job.getString("img")))
				.put("job_title", job.getString("title"))
				.put("address", job.getString("address"))
				.put("start_time", day(startDay(job)))
				.put("end_time", day(endDay(job)))
				.put("need_people_number", job.getInt("need"))
				.put("wages_reckon_type", job.getString("unit"))
				.put("wages", job.getInt("wages"))
				.put("work_date_start", oneDay ? 0 : 1)
				.put("sign_up_number", job.getInt("sign_up_number"));
	}

	static JSONArray page(List<JSONObject> rows, int page) throws Exception {
		JSONArray array = new JSONArray();
		for (int i = Math.max(page - 1, 0) * PAGE_SIZE; i < rows.size() && array.length() < PAGE_SIZE; i++) {
			array.put(rows.get(i));
		}
		return array;
	}

	/**
	 * The public job list (a group's tasks are not in it). The app sends each filter's first value
	 * (settlement 0, type 0, time 1) before the user picks one, so those values stand for "any".
	 */
	static synchronized Object index(Req req) throws Exception {
		Users.User user = req.str("userid").isEmpty() ? null : req.user();
		int settle = req.num("wages_settlement_type");
		int type = req.num("job_type");
		int time = req.num("job_time", 1);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject job : jobs.values()) {
			if (job.getInt("org") == 0 && (settle == 0 || job.getInt("settle") == settle)
					&& (type == 0 || job.getInt("type") == type) && (time == 1 || hoursClass(job) == time)) {
				rows.add(row(job));
			}
		}
		return new JSONObject()
				.put("is_organization", (user != null && groupOf(user.id) != 0) ? 1 : 0)
				.put("is_show", rows.isEmpty() ? 1 : 0)
				.put("info", page(rows, req.num("page", 1)));
	}

	/** the tasks published to the user's group */
	static synchronized Object organizationJob(Req req) throws Exception {
		Users.User user = req.user();
		int group = groupOf(user.id);
		if (group == 0) {
			return Reply.error(1, "您还没有加入组织");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject job : jobs.values()) {
			if (job.getInt("org") == group) {
				rows.add(row(job));
			}
		}
		return new JSONObject().put("o_id", group).put("job_info", page(rows, req.num("page", 1)));
	}

	static JSONObject findJob(Req req) throws Exception {
		JSONObject job = jobs.get(req.num("j_id"));
		if (job == null) {
			throw new Reply.Failure(1, "该兼职不存在");
		}
		return job;
	}

	static synchronized Object jobDetailed(Req req) throws Exception {
		if (!req.str("userid").isEmpty()) {
			req.user();
		}
		JSONObject job = findJob(req);
		JSONArray times = new JSONArray();
		JSONArray slots = job.getJSONArray("times");
		for (int i = 0; i < slots.length(); i++) {
			times.put(new JSONObject().put("start", slots.getJSONArray(i).getString(0)).put("end", slots.getJSONArray(i).getString(1)));
		}
		return new JSONObject()
				.put("sex", job.getString("sex"))
				.put("wages_settlement_type", SETTLEMENTS[job.getInt("settle")])
				.put("job_time", times)
				.put("job_content", job.getString("content"))
				.put("address", job.getString("address"))
				.put("detailed_start_time", startDay(job).toString())
				.put("detailed_end_time", endDay(job).toString())
				.put("job_img", StubServer.imageUrl(job.getString("img")))
				.put("longitude", job.getString("lng"))
				.put("latitude", job.getString("lat"));
	}

	/** start 1: signed up; start 2: the profile (school) is not complete yet */
	static synchronized Object signUpJob(Req req) throws Exception {
		Users.User user = req.user();
		JSONObject job = findJob(req);
		if (school(user).isEmpty()) {
			return Reply.ok(new JSONObject().put("start", 2), "请先完善个人信息");
		}
		int state = state(user.id, job.getInt("id"));
		if (state != -1 && state != OVER) {
			return Reply.error(1, "您已报名该兼职");
		}
		if (job.getInt("sign_up_number") >= job.getInt("need")) {
			return Reply.error(1, "报名人数已满");
		}
		signUp(user, job.getInt("id"));
		return Reply.ok(new JSONObject().put("start", 1), "报名成功");
	}

	// ---- my sign-ups ----

	static synchronized Object myJobs(Req req) throws Exception {
		Users.User user = req.user();
		int wanted = req.num("j_start");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<Integer, JSONObject> entry : mine(user.id).entrySet()) {
			JSONObject job = jobs.get(entry.getKey());
			int state = entry.getValue().getInt("state");
			if (wanted == 4 || wanted == state) {
				JSONObject row = row(job);
				rows.add(0, new JSONObject()
						.put("id", job.getInt("id"))
						.put("start", state)
						.put("time", entry.getValue().getString("time"))
						.put("job_title", row.get("job_title"))
						.put("address", row.get("address"))
						.put("start_time", row.get("start_time"))
						.put("end_time", row.get("end_time"))
						.put("wages_reckon_type", row.get("wages_reckon_type"))
						.put("wages", row.get("wages"))
						.put("is_time_identical", job.getInt("days") == 1 ? 1 : 0));
			}
		}
		return page(rows, req.num("page", 1));
	}

	/** 300: the job starts within 24 hours; 400: already hired, the publisher must be asked */
	static synchronized Object cancelJob(Req req) throws Exception {
		Users.User user = req.user();
		JSONObject job = findJob(req);
		int state = state(user.id, job.getInt("id"));
		if (state == -1 || state == OVER) {
			return Reply.error(1, "您没有报名该兼职");
		}
		if (state == HIRED || state == AT_WORK) {
			return Reply.error(400, "您已被录用，请联系发布方");
		}
		LocalTime first = LocalTime.parse(job.getJSONArray("times").getJSONArray(0).getString(0));
		if (LocalDateTime.of(startDay(job), first).isBefore(LocalDateTime.now().plusHours(24))) {
			return Reply.error(300, "开始前24小时内不可取消");
		}
		setState(user.id, job.getInt("id"), OVER);
		job.put("sign_up_number", job.getInt("sign_up_number") - 1);
		return Reply.ok("", "已取消报名");
	}

	/** only a cancelled or finished sign-up can be deleted */
	static synchronized Object delJob(Req req) throws Exception {
		Users.User user = req.user();
		int id = req.num("j_id");
		if (state(user.id, id) != OVER) {
			return Reply.error(1, "该兼职不能删除");
		}
		mine(user.id).remove(id);
		return Reply.ok("", "删除成功");
	}

	// ---- groups ----

	public static String school(Users.User user) throws Exception {
		return user.info.optString("school", "");
	}

	public static String city(Users.User user) throws Exception {
		return user.info.optString("city", "");
	}

	static JSONObject findGroup(int id) throws Exception {
		JSONArray groups = StubServer.seed().getJSONArray("organizations");
		for (int i = 0; i < groups.length(); i++) {
			if (groups.getJSONObject(i).getInt("id") == id) {
				return groups.getJSONObject(i);
			}
		}
		throw new Reply.Failure(1, "该组织不存在");
	}

	static JSONObject group(JSONObject group) throws Exception {
		return new JSONObject()
				.put("id", group.getInt("id"))
				.put("agent_name", group.getString("agent"))
				.put("organization_name", group.getString("name"))
				.put("organization_img", StubServer.imageUrl(group.getString("img")))
				.put("organization_introduce", group.getString("intro"))
				.put("school_name", group.getString("school"));
	}

	/** the groups of the user's school or city (by name), or all of them when by is null */
	static synchronized Object groups(Req req, String by) throws Exception {
		Users.User user = req.user();
		String mine = user.info.optString(by == null ? "" : by, "");
		JSONArray groups = StubServer.seed().getJSONArray("organizations");
		JSONArray array = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			if (by == null || (!mine.isEmpty() && group.getString(by).equals(mine))) {
				array.put(group(group)
						.put("agent_id", group.getInt("agent_id"))
						.put("school_id", group.getString("school_id"))
						.put("is_join", groupOf(user.id) == group.getInt("id") ? 1 : 0));
			}
		}
		return array;
	}

	static synchronized Object organizationInfo(Req req) throws Exception {
		req.user();
		return group(findGroup(req.num("o_id")));
	}

	static synchronized Object joinOrganization(Req req) throws Exception {
		Users.User user = req.user();
		JSONObject group = findGroup(req.num("organization_id"));
		int now = groupOf(user.id);
		if (now == group.getInt("id")) {
			return Reply.error(1, "您已是该组织成员");
		}
		if (now != 0) {
			return Reply.error(1, "您已加入其他组织，请先脱离");
		}
		members.put(user.id, group.getInt("id"));
		return Reply.ok("", "加入成功");
	}

	static synchronized Object divorcedOrganization(Req req) throws Exception {
		Users.User user = req.user();
		JSONObject group = findGroup(req.num("organization_id"));
		if (groupOf(user.id) != group.getInt("id")) {
			return Reply.error(1, "您不是该组织成员");
		}
		members.remove(user.id);
		return Reply.ok("", "已脱离组织");
	}
}
