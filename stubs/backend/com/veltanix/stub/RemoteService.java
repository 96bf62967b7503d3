// Backend stand-in (test/start class path only) for the llxx remote API http://remote.example:40010/api/v1/...
// (tokens, student info, contract, avatar and photo-change requests, courses and sources, study periods and minute
// slices, learning records, chapter practice, feedback, pictures under /files) and for its contract/FAQ pages on
// :40015 (/publish/v1/contract, /static/zxjy/FAQ.html). Authorization carries the token it issued; others get "-2"
// (syncPeriodRecord: HTTP 403).
package com.veltanix.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltanix.stub.Backend.Req;
import com.veltanix.stub.Backend.Resp;

import static com.veltanix.stub.Backend.row;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * handle serves either the two page paths or the API, chosen by the pages flag at construction;
 * API paths are split after /api/v1/ into an action name and an optional second segment, which is
 * used as an id card or a course id. Only the two token actions run without a token; every other
 * action looks up the Authorization header in the shared Store and resolves the learner from it
 * before dispatching. token removes any earlier token of the same learner before storing the new
 * one, so later calls with the old value get "-2". syncPeriod needs ks before xxz for a period
 * number, and js answers "1" until ks has opened that number; starting a period closes that
 * learner's other open ones. putMinutes checks every item before adding any slice, so one bad item
 * leaves all periods unchanged.
 */
final class RemoteService implements Backend.Service {

    /** true：:40015 的页面服务；false：:40010 的接口 */
    private final boolean pages;

    RemoteService(boolean pages) {
        this.pages = pages;
    }

    @Override
    public Resp handle(Req req, Store s) throws Exception {
        String path = req.path;
        if (pages) {
            return path.equals("/publish/v1/contract") ? Resp.html(s.pages.get("contract"))
                    : path.equals("/static/zxjy/FAQ.html") ? Resp.html(s.pages.get("faq")) : Resp.status(404, "not found");
        }
        if (path.startsWith("/files/")) {
            return Resp.file(s.files.get(path.substring(7)));
        }
        if (!path.startsWith("/api/v1/")) {
            return Resp.status(404, "not found");
        }
        String[] p = path.substring(8).split("/");
        String arg = p.length > 1 ? p[1] : "";
        if (p[0].equals("hdtmToken") || p[0].equals("tryToken")) {
            return token(arg, p[0].equals("tryToken"), s);
        }
        Store.Token t = req.authorization == null ? null : s.tokens.get(req.authorization);
        if (t == null) {
            return p[0].equals("syncPeriodRecord") ? Resp.status(403, "token refused")
                    : Resp.fail("-2", "令牌无效，请重新进入");
        }
        Store.Learner l = s.learner(t.studentId);
        switch (p[0]) {
            case "getStudentInfo":
                return studentInfo(req, l, t, s);
            case "saveSigncontract":
                l.signcontract = "1";
                return Resp.json("0", "签署成功", null, null);
            case "uploadStuChangePic": {
                byte[] img = base64(req.str("newImg"));
                if (img == null) {
                    return Resp.fail("1", "未检测到头像图片");
                }
                l.photo = s.putFile(s.next("P"), "avatar.jpg", "", img);
                return Resp.json("0", "头像上传成功", null, null);
            }
            case "uploadStuApplyPic":
                return apply(req, l, s);
            case "getStudentApplyInfo": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (int i = s.applications.size() - 1; i >= 0; i--) {
                    Store.Application a = s.applications.get(i);
                    if (a.studentId.equals(l.studentId)) {
                        rows.add(row("status", a.status, "applyDate", a.applyDate, "reason", a.reason));
                    }
                }
                return Backend.page(req, rows);
            }
            case "getCourseInfo":
                return courses(l, s);
            case "getSourceInfo":
                return sources(req, arg, l, s);
            case "updateSourceStatus":
                return updateSource(req, l, s);
            case "syncPeriodRecord":
                return syncPeriod(req, l, t, s);
            case "putMinutePeriod":
                return putMinutes(req, l, s);
            case "getPeriodInfo":
                return periods(req, l, s);
            case "getKnowledgePointList":
                return chapters(l, s);
            case "getChapterQuestionList":
                return questions(req, s);
            case "putWrongQue":
                return answers(req, l, s);
            case "submitFeedback":
                return feedback(req, l, s);
            default:
                return Resp.status(404, "not found");
        }
    }

    /** 发令牌：每个学员只有最新的一个有效；购课令牌在所购课程学时用完时答 "-101" */
    private Resp token(String idcard, boolean trial, Store s) {
        Store.Learner l = s.learner(idcard);
        if (l == null || !l.idcard.equals(idcard)) {
            return Resp.fail("1", "学员信息不存在");
        }
        if (!l.verified) {
            return Resp.fail("1", "学员照片尚未核验");
        }
        String orderBh = null;
        if (!trial) {
            Store.Order o = s.activeOrder(l, null);
            if (o == null) {
                return Resp.fail("1", "未购买课程");
            }
            if (s.learnedMinutes(l.studentId, o.orderBh) >= s.neededMinutes(o.orderBh)) {
                return Resp.fail("-101", "课程学时已学完");
            }
            orderBh = o.orderBh;
        }
        s.tokens.values().removeIf(old -> old.studentId.equals(l.studentId));
        Store.Token t = new Store.Token();
        t.token = UUID.randomUUID().toString().replace("-", "");
        t.studentId = l.studentId;
        t.orderBh = orderBh;
        s.tokens.put(t.token, t);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("systemDate", System.currentTimeMillis() + s.clockSkew);
        record.put("accessToken", t.token);
        record.put("studentId", l.studentId);
        record.put("name", l.name);
        record.put("idcard", l.idcard);
        record.put("mobile", l.loginName);
        return Resp.ok(record);
    }

    private Resp studentInfo(Req req, Store.Learner l, Store.Token t, Store s) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", l.name);
        r.put("photo", l.photo == null ? "" : "http://" + req.host + "/files/" + l.photo);
        r.put("signcontract", l.signcontract);
        r.put("hasLearnTime", s.learnedMinutes(l.studentId, t.orderBh));
        r.put("needLearnTime", s.neededMinutes(t.orderBh));
        r.put("todayCanLearnTime", Math.max(0, s.setting("dailyMinutes") - s.todayMinutes(l.studentId)));
        for (String key : new String[]{"samerate", "maxloselinktime", "usefacerecognition", "takephotostime",
                "firstchecktime", "interactCount"}) {
            r.put(key, s.setting(key));
        }
        return Resp.ok(r);
    }

    private Resp apply(Req req, Store.Learner l, Store s) {
        byte[] img = base64(req.str("newPhoto"));
        if (img == null) {
            return Resp.fail("1", "未检测到照片");
        }
        for (Store.Application a : s.applications) {
            if (a.studentId.equals(l.studentId) && "0".equals(a.status)) {
                return Resp.fail("1", "已有申请正在审核，请耐心等待");
            }
        }
        Store.Application a = new Store.Application();
        a.studentId = l.studentId;
        a.status = "0";
        a.applyDate = Store.format(System.currentTimeMillis());
        a.photo = s.putFile(s.next("A"), "apply.jpg", "", img);
        s.applications.add(a);
        return Resp.json("0", "申请已提交，请等待审核", null, null);
    }

    private Resp courses(Store.Learner l, Store s) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Store.TheoryCourse c : s.theoryCourses) {
            Store.Progress pr = s.progress(l.studentId, c.courseid, false);
            list.add(row("courseid", c.courseid, "curriculum", c.curriculum, "subjectcode", c.subjectcode,
                    "updatedate", pr == null ? "" : pr.updatedate, "lastlearnsource", pr == null ? "" : pr.lastlearnsource));
        }
        return Resp.ok(list);
    }

    private Resp sources(Req req, String courseid, Store.Learner l, Store s) {
        Store.TheoryCourse c = s.theoryCourse(courseid);
        if (c == null) {
            return Resp.fail("1", "课程不存在");
        }
        Store.Progress pr = s.progress(l.studentId, courseid, false);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Courseware w : c.coursewares) {
            List<Map<String, String>> infos = new ArrayList<>();
            for (Store.Source src : w.sources) {
                Store.SourceProgress sp = pr == null ? null : pr.sources.get(src.sourceid);
                infos.add(row("sourceid", src.sourceid, "name", src.name, "sourceurl", "http://" + req.host + "/" + src.sourceurl,
                        "laststation", sp == null ? "0" : sp.laststation, "learnStatus", sp == null ? "0" : sp.learnStatus));
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("coursewareid", w.coursewareid);
            m.put("coursewarename", w.coursewarename);
            m.put("sourceinfolist", infos);
            list.add(m);
        }
        return Resp.ok(list);
    }

    /** 记下视频进度；学完（2）的视频不再回到学习中（1） */
    private Resp updateSource(Req req, Store.Learner l, Store s) {
        Store.TheoryCourse c = s.theoryCourse(req.str("courseid"));
        String sourceid = req.str("resourcebh");
        boolean found = false;
        for (Store.Courseware w : c == null ? new ArrayList<Store.Courseware>() : c.coursewares) {
            for (Store.Source src : w.sources) {
                found |= src.sourceid.equals(sourceid);
            }
        }
        if (!found) {
            return Resp.fail("1", "视频不存在");
        }
        Store.Progress pr = s.progress(l.studentId, c.courseid, true);
        Store.SourceProgress sp = pr.sources.computeIfAbsent(sourceid, k -> new Store.SourceProgress());
        if (!req.str("laststation").isEmpty()) {
            sp.laststation = req.str("laststation");
        }
        if (!"2".equals(sp.learnStatus) && !req.str("resourcestatus").isEmpty()) {
            sp.learnStatus = req.str("resourcestatus");
        }
        pr.updatedate = Store.format(System.currentTimeMillis());
        pr.lastlearnsource = sourceid;
        return Resp.json("0", "成功", null, null);
    }

    /** ks 开一个学时周期，xxz 记一次课中比对，js 结束周期 */
    private Resp syncPeriod(Req req, Store.Learner l, Store.Token t, Store s) {
        String learnBh = req.str("learnBh"), type = req.str("learnType");
        if (!l.studentId.equals(req.str("studentBh"))) {
            return Resp.fail("1", "学员编号与令牌不符");
        }
        if (!learnBh.matches("\\d+")) {
            return Resp.fail("1", "学时周期编号有误");
        }
        Store.Period p = s.period(learnBh);
        if (p != null && !p.studentId.equals(l.studentId)) {
            return Resp.fail("1", "学时周期编号已被使用");
        }
        if (type.equals("ks") || type.equals("xxz")) {
            float rate;
            try {
                rate = Float.parseFloat(req.str("sameRate"));
            } catch (NumberFormatException e) {
                rate = 0;
            }
            if (s.setting("usefacerecognition") == 1 && rate < s.setting("samerate")) {
                return Resp.fail("1", "人脸比对未通过");
            }
        }
        long now = System.currentTimeMillis();
        switch (type) {
            case "ks":
                if (p != null) {
                    return p.isOpen() ? Resp.json("0", "开始学习", null, null) : Resp.fail("1", "学时周期已结束");
                }
                for (Store.Period open : s.periods) {
                    if (open.studentId.equals(l.studentId) && open.isOpen()) {
                        close(open, now);
                    }
                }
                p = new Store.Period();
                p.learnBh = learnBh;
                p.studentId = l.studentId;
                p.orderBh = t.orderBh;
                p.startTime = Store.format(now);
                s.periods.add(p);
                return Resp.json("0", "开始学习", null, null);
            case "xxz":
                if (p == null || !p.isOpen()) {
                    return Resp.fail("1", "学时周期未开始");
                }
                p.checks++;
                return Resp.json("0", "成功", null, null);
            case "js":
                if (p == null) {
                    return Resp.fail("1", "学时周期未开始");
                }
                if (p.isOpen()) {
                    close(p, now);
                }
                return Resp.json("0", "签退成功", null, null);
            default:
                return Resp.fail("1", "learnType 有误");
        }
    }

    private static void close(Store.Period p, long now) {
        p.endTime = Store.format(now);
        if (p.learnedMinutes() > 0) {
            p.periodStatus = "1";
        } else {
            p.periodStatus = "2";
            p.remark = "学时不足1分钟";
        }
    }

    /** 补传的学时片段（去重见 Store.Period.addHttpSlice）；全部已收到时答 "3" */
    private Resp putMinutes(Req req, Store.Learner l, Store s) {
        JsonElement list = req.body.get("periodList");
        if (list == null || !list.isJsonArray()) {
            return Resp.fail("1", "periodList 有误");
        }
        JsonArray items = list.getAsJsonArray();
        List<Object[]> slices = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            Store.Period p = o.has("periodBh") && !o.get("periodBh").isJsonNull() ? s.period(o.get("periodBh").getAsString()) : null;
            if (p == null || !p.studentId.equals(l.studentId)) {
                return Resp.fail("1", "学时周期不存在");
            }
            long start;
            try {
                start = Long.parseLong(o.get("startTime").getAsString());
            } catch (RuntimeException ex) {
                return Resp.fail("1", "startTime 有误");
            }
            slices.add(new Object[]{p, start});
        }
        int added = 0;
        for (Object[] sl : slices) {
            added += ((Store.Period) sl[0]).addHttpSlice((Long) sl[1]) ? 1 : 0;
        }
        return added == 0 && !slices.isEmpty() ? Resp.json("3", "学时已记录", null, null)
                : Resp.json("0", "成功", null, null);
    }

    private Resp periods(Req req, Store.Learner l, Store s) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = s.periods.size() - 1; i >= 0; i--) {
            Store.Period p = s.periods.get(i);
            if (p.studentId.equals(l.studentId)) {
                rows.add(row("startTime", p.startTime, "endTime", p.endTime, "periodStatus", p.periodStatus,
                        "remark", p.remark, "periodTime", p.isOpen() ? "" : String.valueOf(p.learnedMinutes())));
            }
        }
        return Backend.page(req, rows);
    }

    /** 正确率 = 最近一次答对的题数 / 答过的题数 */
    private Resp chapters(Store.Learner l, Store s) {
        Map<String, String> mine = s.answers.getOrDefault(l.studentId, new HashMap<>());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Chapter c : s.chapters) {
            int answered = 0, right = 0;
            for (Store.Question q : c.questions) {
                String st = mine.get(q.questionBh);
                if (st != null) {
                    answered++;
                    right += "1".equals(st) ? 1 : 0;
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("chapterbh", c.chapterbh);
            m.put("chaptername", c.chaptername);
            m.put("accuracy", answered == 0 ? 0.0 : Math.round(10000.0 * right / answered) / 10000.0);
            list.add(m);
        }
        return Resp.ok(list);
    }

    private Resp questions(Req req, Store s) {
        Store.Chapter c = s.chapter(req.str("chapterbh"));
        if (c == null) {
            return Resp.fail("1", "章节不存在");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Store.Question q : c.questions) {
            rows.add(row("questionBh", q.questionBh, "questionTitle", q.questionTitle,
                    "questionPic", q.picColor == null ? "" : "http://" + req.host + "/files/QPIC_" + q.questionBh,
                    "answerInfo", q.answerInfo, "answerPick", q.answerPick, "answerDescribe", q.answerDescribe));
        }
        return Backend.page(req, rows);
    }

    private Resp answers(Req req, Store.Learner l, Store s) {
        JsonElement list = req.body.get("questionList");
        if (list == null || !list.isJsonArray()) {
            return Resp.fail("1", "questionList 有误");
        }
        Map<String, String> mine = s.answers.computeIfAbsent(l.studentId, k -> new HashMap<>());
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String bh = o.has("questionBh") ? o.get("questionBh").getAsString() : "";
            String status = o.has("status") ? o.get("status").getAsString() : "";
            boolean known = false;
            for (Store.Chapter c : s.chapters) {
                for (Store.Question q : c.questions) {
                    known |= q.questionBh.equals(bh);
                }
            }
            if (!known || !(status.equals("0") || status.equals("1"))) {
                return Resp.fail("1", "题目或作答结果有误");
            }
            mine.put(bh, status);
        }
        return Resp.json("0", "成功", null, null);
    }

    /** 反馈：提交的文字字段都记下，全为空时拒收 */
    private Resp feedback(Req req, Store.Learner l, Store s) {
        Map<String, String> f = new LinkedHashMap<>();
        boolean any = false;
        for (Iterator<Map.Entry<String, JsonElement>> it = req.body.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JsonElement> e = it.next();
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
            f.put(e.getKey(), v);
            any |= !v.trim().isEmpty();
        }
        if (!any) {
            return Resp.fail("1", "请填写反馈内容");
        }
        f.put("studentId", l.studentId);
        s.feedbacks.add(f);
        return Resp.json("0", "提交成功", null, null);
    }

    /** Base64（可含换行）解码，空或无效时为 null */
    static byte[] base64(String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
