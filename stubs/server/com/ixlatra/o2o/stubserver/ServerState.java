// Stands in for the app's backend, which can't be had here: the stand-in server's data, seeded
// from seed.json and held in memory, and the answers to the app's requests computed from it.
package com.ixlatra.o2o.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ServerState {

    /** Statuses in which an offer can still be picked or rejected. */
    private static final List<String> OPEN_FOR_PICKING = Arrays.asList("dispatching", "picking");
    /** Statuses in which the TA can schedule the first lesson or cancel. */
    private static final List<String> HANDLEABLE = Arrays.asList("new", "choosing_success", "contacting");
    /** Free time is offered between these hours of each day. */
    private static final int DAY_START_HOUR = 8;
    private static final int DAY_END_HOUR = 22;
    private static final long MINUTE = 60L * 1000;
    private static final long HOUR = 60 * MINUTE;

    static class Ta {
        int id;
        String phone, password, messageKey, name, gender, avatar;
        int statusId;
        List<Integer> teacherIds;
        int defaultTeachingLocationId;
    }

    static class Place {
        int id;
        String name, parentName, location;
    }

    static class Arrangement {
        int id, type, taId, finalTaId, finalTeacherId, studentId;
        String status, failReason;
        long createTime;
        JSONObject options;
        List<Integer> candidateTeacherIds = new ArrayList<Integer>();
        /** TA id -> proposed teacher id, in picking order. */
        Map<Integer, Integer> picks = new LinkedHashMap<Integer, Integer>();
        Set<Integer> rejectedBy = new HashSet<Integer>();
    }

    static class Appeal {
        int id, lessonId, statusId;
        String appealCode, result, details;
        long createdTime;
    }

    private final ZoneId mZone = ZoneId.systemDefault();
    private final List<Ta> mTas = new ArrayList<Ta>();
    private final Map<Integer, String> mGrades = new LinkedHashMap<Integer, String>();
    private final Map<Integer, String> mCourses = new LinkedHashMap<Integer, String>();
    private final Map<Integer, Place> mPlaces = new LinkedHashMap<Integer, Place>();
    private JSONArray mTeachingLocationTree;
    private final Map<Integer, JSONObject> mTeachers = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> mParents = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> mStudents = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, Arrangement> arrangements = new LinkedHashMap<Integer, Arrangement>();
    final List<StubServer.Lesson> lessons = new ArrayList<StubServer.Lesson>();
    final Map<Integer, Appeal> appeals = new LinkedHashMap<Integer, Appeal>();
    private final Map<String, Ta> mSessions = new LinkedHashMap<String, Ta>();
    private int mNextLessonId = 1;

    ServerState() {
        JSONObject seed = JSON.parseObject(readSeed());
        long now = System.currentTimeMillis();
        LocalDate monday = LocalDate.now(mZone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));

        for (Object o : seed.getJSONArray("tas")) {
            JSONObject j = (JSONObject) o;
            Ta ta = new Ta();
            ta.id = j.getIntValue("id");
            ta.phone = j.getString("phone");
            ta.password = j.getString("password");
            ta.messageKey = j.getString("messageKey");
            ta.name = j.getString("name");
            ta.gender = j.getString("gender");
            ta.avatar = j.getString("avatar");
            ta.statusId = j.getIntValue("statusId");
            ta.teacherIds = j.getJSONArray("teacherIds").toJavaList(Integer.class);
            ta.defaultTeachingLocationId = j.getIntValue("defaultTeachingLocationId");
            mTas.add(ta);
        }
        for (Object o : seed.getJSONArray("grades")) {
            mGrades.put(((JSONObject) o).getInteger("id"), ((JSONObject) o).getString("name"));
        }
        for (Object o : seed.getJSONArray("courses")) {
            mCourses.put(((JSONObject) o).getInteger("id"), ((JSONObject) o).getString("name"));
        }
        mTeachingLocationTree = seed.getJSONArray("teachingLocations");
        for (Object o : mTeachingLocationTree) {
            JSONObject j = (JSONObject) o;
            Place place = new Place();
            place.id = j.getIntValue("id");
            place.name = j.getString("name");
            place.parentName = j.getString("parentName");
            place.location = place.parentName + place.name;
            // A district that lists its schools has no id of its own: the app expands it.
            if (place.id != 0) {
                mPlaces.put(place.id, place);
            }
            JSONArray children = j.getJSONArray("children");
            if (children != null) {
                for (Object c : children) {
                    JSONObject cj = (JSONObject) c;
                    Place child = new Place();
                    child.id = cj.getIntValue("id");
                    child.name = cj.getString("schoolName");
                    child.parentName = place.name;
                    child.location = cj.getString("schoolLocation");
                    mPlaces.put(child.id, child);
                }
            }
        }
        putAll(mTeachers, seed.getJSONArray("teachers"));
        putAll(mParents, seed.getJSONArray("parents"));
        putAll(mStudents, seed.getJSONArray("students"));

        for (Object o : seed.getJSONArray("arrangements")) {
            JSONObject j = (JSONObject) o;
            Arrangement a = new Arrangement();
            a.id = j.getIntValue("id");
            a.type = j.getIntValue("type");
            a.status = j.getString("status");
            a.taId = j.getIntValue("taId");
            a.finalTaId = j.getIntValue("finalTaId");
            a.finalTeacherId = j.getIntValue("finalTeacherId");
            a.studentId = j.getIntValue("studentId");
            a.createTime = now - j.getLongValue("createdMinutesAgo") * MINUTE;
            a.options = j.getJSONObject("options");
            if (j.containsKey("candidateTeacherIds")) {
                a.candidateTeacherIds = j.getJSONArray("candidateTeacherIds").toJavaList(Integer.class);
            }
            if (j.containsKey("picks")) {
                for (Object p : j.getJSONArray("picks")) {
                    a.picks.put(((JSONObject) p).getInteger("taId"), ((JSONObject) p).getInteger("teacherId"));
                }
            }
            arrangements.put(a.id, a);
        }
        for (Object o : seed.getJSONArray("lessons")) {
            JSONObject j = (JSONObject) o;
            LocalDate day = monday.plusWeeks(j.getIntValue("week")).plusDays(j.getIntValue("day") - 1);
            long start = day.atTime(LocalTime.parse(j.getString("start"))).atZone(mZone).toInstant().toEpochMilli();
            lessons.add(new StubServer.Lesson(j.getIntValue("id"), j.getIntValue("teacherId"), j.getIntValue("studentId"),
                    j.getIntValue("arrangementId"), start, start + j.getIntValue("hours") * HOUR, j.getIntValue("gradeId"),
                    j.getIntValue("courseId"), j.getIntValue("districtId"), j.getIntValue("price"), j.getString("type")));
            mNextLessonId = Math.max(mNextLessonId, j.getIntValue("id") + 1);
        }
        for (Object o : seed.getJSONArray("appeals")) {
            JSONObject j = (JSONObject) o;
            Appeal appeal = new Appeal();
            appeal.id = j.getIntValue("id");
            appeal.appealCode = j.getString("appealCode");
            appeal.lessonId = j.getIntValue("lessonId");
            appeal.createdTime = now - j.getLongValue("createdDaysAgo") * 24 * HOUR;
            appeal.statusId = j.getIntValue("statusId");
            appeal.result = j.getString("result");
            appeal.details = j.getString("details");
            appeals.put(appeal.id, appeal);
        }
    }

    private static void putAll(Map<Integer, JSONObject> map, JSONArray array) {
        for (Object o : array) {
            map.put(((JSONObject) o).getInteger("id"), (JSONObject) o);
        }
    }

    private static String readSeed() {
        InputStream in = ServerState.class.getResourceAsStream("/seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json (stubs/server) is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- envelope ----

    static JSONObject ok(String message, JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", 1);
        answer.put("message", message);
        answer.put("data", data == null ? new JSONObject() : data);
        return answer;
    }

    static JSONObject fail(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", 0);
        answer.put("message", message);
        answer.put("data", new JSONObject());
        return answer;
    }

    private static JSONObject data(String key, Object value) {
        JSONObject data = new JSONObject(true);
        data.put(key, value);
        return data;
    }

    // ---- sessions (C4, C2) ----

    Ta taOfSession(String session) {
        return session == null ? null : mSessions.get(session);
    }

    Ta taById(int id) {
        for (Ta ta : mTas) {
            if (ta.id == id) {
                return ta;
            }
        }
        return null;
    }

    /** The new session, or null for a wrong phone/password pair. */
    String openSession(String phone, String password) {
        for (Ta ta : mTas) {
            if (ta.phone.equals(phone) && ta.password.equals(password)) {
                String session = UUID.randomUUID().toString();
                mSessions.put(session, ta);
                return session;
            }
        }
        return null;
    }

    JSONObject login(Map<String, String> params) {
        String session = openSession(params.get("phone"), params.get("password"));
        if (session == null) {
            return fail("手机号或密码错误");
        }
        Ta ta = mSessions.get(session);
        JSONObject data = new JSONObject(true);
        data.put("session", session);
        data.put("messageKey", ta.messageKey);
        data.put("phone", ta.phone);
        return ok("登录成功", data);
    }

    JSONObject logout(String session) {
        mSessions.remove(session);
        return ok("已退出登录", null);
    }

    // ---- profile and TA (C1, E1, E7) ----

    JSONObject profile(Ta ta) {
        JSONObject assistant = new JSONObject(true);
        assistant.put("id", ta.id);
        assistant.put("statusId", ta.statusId);
        JSONObject profile = new JSONObject(true);
        profile.put("name", ta.name);
        profile.put("gender", ta.gender);
        profile.put("avatar", ta.avatar);
        profile.put("phone", ta.phone);
        profile.put("assistant", assistant);
        return ok("", data("profile", profile));
    }

    JSONObject taInfo(Ta ta) {
        JSONArray withOptions = new JSONArray();
        JSONArray withTeacher = new JSONArray();
        for (Arrangement a : arrangements.values()) {
            if (owner(a) == ta.id && (a.status.equals("choosing_success") || a.status.equals("contacting"))) {
                (a.type == 1 ? withTeacher : withOptions).add(a.id);
            }
        }
        JSONArray teachers = new JSONArray();
        for (int teacherId : ta.teacherIds) {
            teachers.add(taTeacherJson(mTeachers.get(teacherId)));
        }
        JSONObject data = new JSONObject(true);
        data.put("withOptionsArrangements", withOptions);
        data.put("withTeacherArrangements", withTeacher);
        data.put("teachers", teachers);
        if (mPlaces.containsKey(ta.defaultTeachingLocationId)) {
            data.put("defaultTeachingLocation", courseLocationJson(ta.defaultTeachingLocationId));
        }
        return ok("", data);
    }

    JSONObject setTaStatus(Ta ta, Map<String, String> params) {
        int statusId = parseInt(params.get("statusId"), 0);
        if (statusId != 1 && statusId != 2) {
            return fail("工作状态无效");
        }
        ta.statusId = statusId;
        return ok(statusId == 1 ? "已开始工作" : "已下班", data("statusId", statusId));
    }

    // ---- arrangements (E2, E3, E4, E5, E6, E8, E10) ----

    private static int owner(Arrangement a) {
        return a.type == 1 ? a.taId : a.finalTaId;
    }

    JSONObject listArrangements(Ta ta, Map<String, String> params) {
        String typeName = params.get("type");
        int type = 0;
        if ("withTeacher".equals(typeName)) {
            type = 1;
        } else if ("withOptions".equals(typeName)) {
            type = 2;
        } else if (typeName != null) {
            return fail("订单类型无效");
        }
        List<String> statuses = params.containsKey("status") ? Arrays.asList(params.get("status").split(",")) : null;
        List<Arrangement> found = new ArrayList<Arrangement>();
        for (Arrangement a : arrangements.values()) {
            if (owner(a) == ta.id && (type == 0 || a.type == type) && (statuses == null || statuses.contains(a.status))) {
                found.add(a);
            }
        }
        Collections.sort(found, new Comparator<Arrangement>() {
            @Override
            public int compare(Arrangement a, Arrangement b) {
                return Long.compare(b.createTime, a.createTime);
            }
        });
        JSONArray results = new JSONArray();
        for (Arrangement a : found) {
            results.add(arrangementListJson(a));
        }
        return ok("", data("results", results));
    }

    JSONObject pickingDetail(Ta ta, int id) {
        Arrangement a = arrangements.get(id);
        if (a == null) {
            return fail("订单不存在");
        }
        if (a.type == 1 && a.taId != ta.id) {
            return fail("无权查看该订单");
        }
        if (a.rejectedBy.contains(ta.id)) {
            return fail("您已放弃该订单");
        }
        JSONObject info = new JSONObject(true);
        info.put("id", a.id);
        info.put("type", typeJson(a.type));
        info.put("finalTeacherId", a.finalTeacherId);
        info.put("createTime", a.createTime);
        JSONObject student = mStudents.get(a.studentId);
        info.put("parent", parentJson(mParents.get(student.getIntValue("parentId"))));
        info.put("student", studentJson(student));
        info.put("isNewStudent", isNewStudent(a.studentId));
        info.put("arrangementOptions", a.options);
        JSONArray teachers = new JSONArray();
        for (int teacherId : a.candidateTeacherIds) {
            teachers.add(optionTeacherJson(mTeachers.get(teacherId), a.studentId));
        }
        JSONObject data = new JSONObject(true);
        data.put("status", a.status);
        data.put("isFinalTa", a.finalTaId == ta.id);
        data.put("info", info);
        data.put("teachers", teachers);
        return ok("", data);
    }

    JSONObject pick(Ta ta, int id, int teacherId) {
        Arrangement a = arrangements.get(id);
        if (a == null) {
            return fail("订单不存在");
        }
        if (a.type != 2) {
            return fail("该订单不能抢");
        }
        if (a.rejectedBy.contains(ta.id)) {
            return fail("您已放弃该订单");
        }
        if (!OPEN_FOR_PICKING.contains(a.status)) {
            return fail("该订单已停止抢单");
        }
        if (!a.candidateTeacherIds.isEmpty() && !a.candidateTeacherIds.contains(teacherId)) {
            return fail("请选择候选老师");
        }
        a.picks.put(ta.id, teacherId);
        a.status = "picking";
        return ok("抢单成功", data("acceptedSize", a.picks.size()));
    }

    JSONObject reject(Ta ta, int id) {
        Arrangement a = arrangements.get(id);
        if (a == null) {
            return fail("订单不存在");
        }
        if (a.type != 2) {
            return fail("该订单不能放弃");
        }
        if (!OPEN_FOR_PICKING.contains(a.status)) {
            return fail("该订单已停止抢单");
        }
        a.rejectedBy.add(ta.id);
        a.picks.remove(ta.id);
        return ok("已放弃该订单", null);
    }

    private String checkHandleable(Ta ta, Arrangement a) {
        if (a == null) {
            return "订单不存在";
        }
        if (owner(a) != ta.id) {
            return "无权操作该订单";
        }
        if (!HANDLEABLE.contains(a.status)) {
            return "该订单已处理";
        }
        return null;
    }

    JSONObject failArrangement(Ta ta, int id, Map<String, String> params) {
        Arrangement a = arrangements.get(id);
        String error = checkHandleable(ta, a);
        if (error != null) {
            return fail(error);
        }
        String reason = params.get("reason") == null ? "" : params.get("reason").trim();
        if (reason.isEmpty()) {
            return fail("请填写取消原因");
        }
        a.status = "negotiation_failded";
        a.failReason = reason;
        return ok("订单已取消", null);
    }

    JSONObject createLesson(Ta ta, int id, Map<String, String> params) {
        Arrangement a = arrangements.get(id);
        String error = checkHandleable(ta, a);
        if (error != null) {
            return fail(error);
        }
        int teacherId = a.finalTeacherId != 0 ? a.finalTeacherId : a.options.getIntValue("teacherId");
        JSONObject teacher = mTeachers.get(teacherId);
        if (teacher == null) {
            return fail("该订单还没有确定老师");
        }
        long start = parseLong(params.get("startTime"), 0);
        long end = parseLong(params.get("endTime"), 0);
        if (start <= 0 || end <= start) {
            return fail("请选择上课时间");
        }
        LocalDate day = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(start), mZone);
        if (start < millisAt(day, DAY_START_HOUR) || end > millisAt(day, DAY_END_HOUR)) {
            return fail("上课时间须在08:00至22:00之间");
        }
        for (StubServer.Lesson lesson : lessons) {
            if (lesson.startTime < end && start < lesson.endTime) {
                if (lesson.teacherId == teacherId) {
                    return fail("该时间段老师已有课程");
                }
                if (lesson.studentId == a.studentId) {
                    return fail("该时间段学生已有课程");
                }
            }
        }
        int districtId = parseInt(params.get("districtId"), 0);
        if (districtId != 0 && !mPlaces.containsKey(districtId)) {
            return fail("上课地点不存在");
        }
        JSONObject grade = a.options.getJSONObject("grade");
        JSONObject course = a.options.getJSONObject("course");
        int gradeId = parseInt(params.get("gradeId"), grade == null ? 0 : grade.getIntValue("id"));
        int courseId = parseInt(params.get("courseId"), course == null ? 0 : course.getIntValue("id"));
        int price = 0;
        for (Object o : teacher.getJSONArray("lessonInfo")) {
            JSONObject info = (JSONObject) o;
            if (info.getIntValue("gradeId") == gradeId && info.getIntValue("courseId") == courseId) {
                price = info.getIntValue("price");
            }
        }
        String type = params.get("type") == null ? "first" : params.get("type");
        StubServer.Lesson lesson = new StubServer.Lesson(mNextLessonId++, teacherId, a.studentId, a.id, start, end,
                gradeId, courseId, districtId, price, type);
        lessons.add(lesson);
        a.finalTeacherId = teacherId;
        a.status = "success";
        mStudents.get(a.studentId).put("taId", ta.id);
        return ok("排课成功", data("lessonId", lesson.id));
    }

    // ---- lessons (E11, C3, E12) ----

    /** Free periods of the teacher (and the student when studentId > 0) on each day, 08:00-22:00. */
    JSONObject freeTime(Map<String, String> params) {
        JSONObject failed = fail("");
        failed.getJSONObject("data").put("results", new JSONArray());
        LocalDate first = parseDate(params.get("startDate"));
        LocalDate last = parseDate(params.get("endDate"));
        if (first == null || last == null || last.isBefore(first) || first.plusDays(62).isBefore(last)) {
            failed.put("message", "日期无效");
            return failed;
        }
        int teacherId = parseInt(params.get("teacherId"), 0);
        if (!mTeachers.containsKey(teacherId)) {
            failed.put("message", "老师不存在");
            return failed;
        }
        int studentId = parseInt(params.get("studentId"), 0);
        JSONArray results = new JSONArray();
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            long free = millisAt(day, DAY_START_HOUR);
            long dayEnd = millisAt(day, DAY_END_HOUR);
            List<StubServer.Lesson> busy = new ArrayList<StubServer.Lesson>();
            for (StubServer.Lesson lesson : lessons) {
                if ((lesson.teacherId == teacherId || (studentId > 0 && lesson.studentId == studentId))
                        && lesson.startTime < dayEnd && free < lesson.endTime) {
                    busy.add(lesson);
                }
            }
            Collections.sort(busy, new Comparator<StubServer.Lesson>() {
                @Override
                public int compare(StubServer.Lesson a, StubServer.Lesson b) {
                    return Long.compare(a.startTime, b.startTime);
                }
            });
            for (StubServer.Lesson lesson : busy) {
                addPeriod(results, free, Math.min(lesson.startTime, dayEnd));
                free = Math.max(free, lesson.endTime);
            }
            addPeriod(results, free, dayEnd);
        }
        return ok("", data("results", results));
    }

    private static void addPeriod(JSONArray results, long start, long end) {
        if (end - start >= HOUR) {
            JSONObject period = new JSONObject(true);
            period.put("start", start);
            period.put("end", end);
            results.add(period);
        }
    }

    JSONObject listLessons(Map<String, String> params) {
        LocalDate first = parseDate(params.get("startDate"));
        LocalDate last = parseDate(params.get("endDate"));
        if (first == null || last == null) {
            return fail("日期无效");
        }
        int teacherId = parseInt(params.get("teacherId"), 0);
        if (!mTeachers.containsKey(teacherId)) {
            return fail("老师不存在");
        }
        long from = millisAt(first, 0);
        long to = millisAt(last.plusDays(1), 0);
        List<StubServer.Lesson> found = new ArrayList<StubServer.Lesson>();
        for (StubServer.Lesson lesson : lessons) {
            if (lesson.teacherId == teacherId && lesson.startTime >= from && lesson.startTime < to) {
                found.add(lesson);
            }
        }
        Collections.sort(found, new Comparator<StubServer.Lesson>() {
            @Override
            public int compare(StubServer.Lesson a, StubServer.Lesson b) {
                return Long.compare(a.startTime, b.startTime);
            }
        });
        JSONArray results = new JSONArray();
        for (StubServer.Lesson lesson : found) {
            results.add(courseEntryJson(lesson));
        }
        return ok("", data("results", results));
    }

    /** One row per teacher and course the student has lessons of. */
    JSONObject studentCourses(Ta ta, int studentId) {
        JSONObject student = mStudents.get(studentId);
        if (student == null) {
            return fail("学生不存在");
        }
        Ta assistant = taById(student.getIntValue("taId"));
        Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
        for (StubServer.Lesson lesson : lessons) {
            if (lesson.studentId != studentId) {
                continue;
            }
            String key = lesson.teacherId + "/" + lesson.courseId;
            JSONObject row = rows.get(key);
            if (row == null) {
                JSONObject teacher = mTeachers.get(lesson.teacherId);
                row = new JSONObject(true);
                row.put("teacherId", lesson.teacherId);
                row.put("teacherName", teacher.getString("name"));
                row.put("teacherPic", teacher.getString("avatar"));
                row.put("courseName", mCourses.get(lesson.courseId));
                row.put("assistantName", (assistant == null ? ta : assistant).name);
                row.put("count", 0);
                row.put("lastLessonTime", 0L);
                rows.put(key, row);
            }
            row.put("count", row.getIntValue("count") + 1);
            row.put("lastLessonTime", Math.max(row.getLongValue("lastLessonTime"), lesson.startTime));
        }
        return ok("", data("results", new JSONArray(new ArrayList<Object>(rows.values()))));
    }

    // ---- students, teaching locations (E13, E9) ----

    JSONObject myStudents(Ta ta) {
        JSONArray students = new JSONArray();
        for (JSONObject s : mStudents.values()) {
            if (s.getIntValue("taId") != ta.id) {
                continue;
            }
            JSONObject parent = new JSONObject(true);
            parent.put("phone", mParents.get(s.getIntValue("parentId")).getString("phone"));
            JSONObject j = new JSONObject(true);
            j.put("id", s.getIntValue("id"));
            j.put("name", s.getString("name"));
            j.put("phone", s.getString("phone"));
            j.put("parent", parent);
            j.put("gender", s.getString("gender"));
            j.put("gradeDetails", mGrades.get(s.getIntValue("gradeId")));
            j.put("schoolName", s.getString("school"));
            j.put("avatar", s.getString("avatar"));
            students.add(j);
        }
        return ok("", data("students", students));
    }

    JSONObject teachingLocations() {
        return ok("", data("results", mTeachingLocationTree));
    }

    // ---- appeals (E14, E15) ----

    private boolean isAppealOf(Ta ta, Appeal appeal) {
        StubServer.Lesson lesson = lessonById(appeal.lessonId);
        return lesson != null && mStudents.get(lesson.studentId).getIntValue("taId") == ta.id;
    }

    JSONObject listAppeals(Ta ta) {
        List<Appeal> found = new ArrayList<Appeal>();
        for (Appeal appeal : appeals.values()) {
            if (isAppealOf(ta, appeal)) {
                found.add(appeal);
            }
        }
        Collections.sort(found, new Comparator<Appeal>() {
            @Override
            public int compare(Appeal a, Appeal b) {
                return Long.compare(b.createdTime, a.createdTime);
            }
        });
        JSONArray list = new JSONArray();
        for (Appeal appeal : found) {
            list.add(appealJson(appeal));
        }
        return ok("", data("lessonAppealList", list));
    }

    JSONObject decideAppeal(Ta ta, int id, Map<String, String> params) {
        Appeal appeal = appeals.get(id);
        if (appeal == null || !isAppealOf(ta, appeal)) {
            return fail("申诉不存在");
        }
        if (appeal.statusId != 1) {
            return fail("该申诉已处理");
        }
        int statusId = parseInt(params.get("lessonAppealStatusId"), 0);
        if (statusId != 2 && statusId != 3) {
            return fail("处理结果无效");
        }
        String result = params.get("results") == null ? "" : params.get("results").trim();
        if (result.isEmpty()) {
            return fail("处理原因不能为空");
        }
        appeal.statusId = statusId;
        appeal.result = result;
        appeal.details = params.get("details") == null ? "" : params.get("details");
        return ok("申诉已处理", null);
    }

    // ---- JSON shapes read by the app's parsers ----

    private static JSONObject idName(int id, String name) {
        JSONObject j = new JSONObject(true);
        j.put("id", id);
        j.put("name", name);
        return j;
    }

    private static JSONObject typeJson(int type) {
        return idName(type, type == 1 ? "withTeacher" : "withOptions");
    }

    /** Status words, ids and labels as the app's ArrangementStatus has them (ids 1-11, /work/notes/JSON-KEYS.md). */
    private static final String[][] STATUS_NAMES = {
            {"new", "新订单"}, {"dispatching", "派单中"}, {"picking", "抢单中"}, {"picking_failed", "无人抢单"},
            {"choosing", "家长选择中"}, {"choosing_success", "已选定助教"}, {"contacting", "联系家长中"},
            {"contact_timeout", "联系超时"}, {"negotiation_failded", "协商失败"}, {"success", "已排课"},
            {"cancel", "家长已取消"}};

    private static JSONObject statusJson(String value) {
        JSONObject j = new JSONObject(true);
        for (int i = 0; i < STATUS_NAMES.length; i++) {
            if (STATUS_NAMES[i][0].equals(value)) {
                j.put("id", i + 1);
                j.put("value", value);
                j.put("name", STATUS_NAMES[i][1]);
            }
        }
        return j;
    }

    private JSONObject teacherJson(JSONObject t) {
        JSONObject j = new JSONObject(true);
        j.put("id", t.getIntValue("id"));
        j.put("name", t.getString("name"));
        j.put("phone", t.getString("phone"));
        j.put("teacherType", t.getString("teacherType"));
        j.put("avatar", t.getString("avatar"));
        j.put("gender", t.getString("gender"));
        return j;
    }

    private JSONObject taTeacherJson(JSONObject t) {
        JSONObject j = teacherJson(t);
        j.put("levelName", t.getString("levelName"));
        j.put("lessonInfo", t.getJSONArray("lessonInfo"));
        j.put("gradeCourses", t.getJSONArray("gradeCourses"));
        if (mPlaces.containsKey(t.getIntValue("defaultTeachingLocationId"))) {
            j.put("defaultTeachingLocation", courseLocationJson(t.getIntValue("defaultTeachingLocationId")));
        }
        JSONArray often = new JSONArray();
        for (Object o : t.getJSONArray("oftenUsedTeachingLocationIds")) {
            Place place = mPlaces.get((Integer) o);
            JSONObject p = new JSONObject(true);
            p.put("id", place.id);
            p.put("name", place.name);
            p.put("parentName", place.parentName);
            often.add(p);
        }
        j.put("oftenUsedTeachingLocations", often);
        return j;
    }

    private JSONObject optionTeacherJson(JSONObject t, int studentId) {
        JSONObject j = new JSONObject(true);
        j.put("id", t.getIntValue("id"));
        j.put("user", teacherJson(t));
        j.put("teachingStartYear", t.getString("teachingStartYear"));
        j.put("topEducationExperience", t.getString("topEducationExperience"));
        j.put("teachingIdentity", t.getString("teachingIdentity"));
        j.put("college", t.getString("college"));
        j.put("major", t.getString("major"));
        boolean linked = false;
        for (StubServer.Lesson lesson : lessons) {
            linked |= lesson.teacherId == t.getIntValue("id") && lesson.studentId == studentId;
        }
        j.put("isNew", !linked);
        return j;
    }

    private JSONObject courseLocationJson(int placeId) {
        Place place = mPlaces.get(placeId);
        JSONObject j = new JSONObject(true);
        j.put("id", place.id);
        j.put("schoolName", place.name);
        j.put("schoolLocation", place.location);
        return j;
    }

    private static JSONObject parentJson(JSONObject p) {
        JSONObject j = new JSONObject(true);
        j.put("id", p.getIntValue("id"));
        j.put("name", p.getString("name"));
        j.put("phone", p.getString("phone"));
        j.put("avatar", p.getString("avatar"));
        j.put("gender", p.getString("gender"));
        return j;
    }

    private JSONObject studentJson(JSONObject s) {
        JSONObject j = new JSONObject(true);
        j.put("id", s.getIntValue("id"));
        j.put("name", s.getString("name"));
        j.put("avatar", s.getString("avatar"));
        j.put("phone", s.getString("phone"));
        j.put("characteristic", s.getString("characteristic"));
        j.put("school", s.getString("school"));
        j.put("grade", idName(s.getIntValue("gradeId"), mGrades.get(s.getIntValue("gradeId"))));
        j.put("gender", s.getString("gender"));
        j.put("description", s.getString("description"));
        j.put("homeAddress", s.getString("homeAddress"));
        // TaStudent's "已有课程": the courses the student already has lessons of.
        JSONArray courses = new JSONArray();
        for (StubServer.Lesson lesson : lessons) {
            String course = mCourses.get(lesson.courseId);
            if (lesson.studentId == s.getIntValue("id") && !courses.contains(course)) {
                courses.add(course);
            }
        }
        j.put("courses", courses);
        return j;
    }

    private boolean isNewStudent(int studentId) {
        for (StubServer.Lesson lesson : lessons) {
            if (lesson.studentId == studentId) {
                return false;
            }
        }
        return true;
    }

    private JSONObject arrangementListJson(Arrangement a) {
        JSONObject student = mStudents.get(a.studentId);
        JSONObject parent = parentJson(mParents.get(student.getIntValue("parentId")));
        parent.put("student", studentJson(student));
        JSONObject j = new JSONObject(true);
        j.put("id", a.id);
        j.put("status", statusJson(a.status));
        j.put("type", typeJson(a.type));
        j.put("finalTeacherId", a.finalTeacherId);
        j.put("createTime", a.createTime);
        j.put("parent", parent);
        j.put("options", a.options);
        j.put("isNewStudent", isNewStudent(a.studentId));
        return j;
    }

    private JSONObject courseEntryJson(StubServer.Lesson lesson) {
        boolean done = lesson.endTime <= System.currentTimeMillis();
        JSONObject j = new JSONObject(true);
        j.put("id", lesson.id);
        j.put("courseName", mCourses.get(lesson.courseId));
        j.put("startTime", lesson.startTime);
        j.put("duration", (int) ((lesson.endTime - lesson.startTime) / MINUTE));
        j.put("statusId", done ? 2 : 1);
        j.put("statusName", done ? "已上课" : "待上课");
        j.put("type", lesson.type);
        j.put("isTeacherCommentSet", false);
        j.put("studentName", mStudents.get(lesson.studentId).getString("name"));
        return j;
    }

    private static final String[] APPEAL_STATUS_NAMES = {"", "待处理", "已同意", "已驳回"};

    private JSONObject appealJson(Appeal appeal) {
        StubServer.Lesson lesson = lessonById(appeal.lessonId);
        JSONObject student = mStudents.get(lesson.studentId);
        Place place = mPlaces.get(lesson.districtId);
        JSONObject j = new JSONObject(true);
        j.put("id", appeal.id);
        j.put("appealCode", appeal.appealCode);
        j.put("createdTime", appeal.createdTime);
        j.put("lessonAppealStatus", APPEAL_STATUS_NAMES[appeal.statusId]);
        j.put("lessonAppealStatusId", appeal.statusId);
        j.put("lessonAppealResult", appeal.result);
        j.put("studentName", student.getString("name"));
        j.put("phone", mParents.get(student.getIntValue("parentId")).getString("phone"));
        j.put("arrangementLocation", student.getString("homeAddress"));
        j.put("gradeName", mGrades.get(lesson.gradeId));
        j.put("courseName", mCourses.get(lesson.courseId));
        j.put("teacherName", mTeachers.get(lesson.teacherId).getString("name"));
        j.put("actualStartTime", lesson.startTime);
        j.put("hours", (lesson.endTime - lesson.startTime) / HOUR);
        j.put("lessonLocation", place == null ? "" : place.name);
        j.put("price", lesson.price);
        return j;
    }

    // ---- helpers ----

    StubServer.Lesson lessonById(int id) {
        for (StubServer.Lesson lesson : lessons) {
            if (lesson.id == id) {
                return lesson;
            }
        }
        return null;
    }

    private long millisAt(LocalDate day, int hour) {
        return day.atStartOfDay(mZone).plusHours(hour).toInstant().toEpochMilli();
    }

    private static LocalDate parseDate(String text) {
        try {
            return text == null ? null : LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String text, long fallback) {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
