// Backend stand-in (test/start class path only): the in-memory state of the app's servers, read from
// stubs/data/backend-seed.json, and the small solid-colour PNG placeholders (course pictures, learner photo, question
// picture) drawn from its colours.
package com.veltanix.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class Store {

    static final String SEED = "backend-seed.json";

    static class Learner {
        String registerBh, loginName, passwd, name, idcard, studentId, signcontract = "0", photoColor;
        boolean verified;
        /** 头像文件编号 */
        String photo;
    }

    static class StoredFile {
        String fileBh, fileName, subjectBh;
        byte[] data;
    }

    static class Curriculum {
        String curriculumBh, curriculumName, effectiveHours, price, picColor, pic;
        boolean buyable;
    }

    static class Order {
        String orderBh, registerBh, curriculumBh, signPic, createTime, prepayId, nonceStr;
        boolean paid, finished;
    }

    static class Source {
        String sourceid, name, sourceurl;
    }

    static class Courseware {
        String coursewareid, coursewarename;
        List<Source> sources;
    }

    static class TheoryCourse {
        String courseid, curriculum, subjectcode;
        List<Courseware> coursewares;
    }

    static class SourceProgress {
        String laststation = "0", learnStatus = "0";
    }

    static class Progress {
        String studentId, courseid, updatedate = "", lastlearnsource = "";
        Map<String, SourceProgress> sources = new HashMap<>();
    }

    static class Question {
        String questionBh, questionTitle, picColor, answerInfo, answerPick, answerDescribe;
    }

    static class Chapter {
        String chapterbh, chaptername;
        List<Question> questions;
    }

    static class Period {
        String learnBh, studentId, orderBh, startTime, endTime = "", periodStatus = "", remark = "";
        /** 种子里已有的分钟数 */
        int minutes;
        /** 计入的学时片段（开始时间，秒），每片一分钟 */
        List<Long> slices = new ArrayList<>();
        /** TCP 收到、尚未被 HTTP 补传认领的片段（秒 -> 个数） */
        Map<Long, Integer> tcpUnclaimed = new HashMap<>();
        /** HTTP 收到过的片段开始时间（毫秒） */
        Set<Long> httpMillis = new HashSet<>();
        int checks;

        /** TCP 收到的片段：每帧一片（TCP 帧只有秒，同一秒可有多片） */
        void addTcpSlice(long second) {
            slices.add(second);
            tcpUnclaimed.merge(second, 1, Integer::sum);
        }

        /**
         * HTTP 补传的片段：同一毫秒已收到过、或同一秒有 TCP 已收到的片段时算重复（客户端没收到应答而补传），
         * 否则计入。返回是否新计入
         */
        boolean addHttpSlice(long millis) {
            if (!httpMillis.add(millis)) {
                return false;
            }
            long second = millis / 1000;
            Integer n = tcpUnclaimed.get(second);
            if (n != null && n > 0) {
                tcpUnclaimed.put(second, n - 1);
                return false;
            }
            slices.add(second);
            return true;
        }

        boolean isOpen() {
            return endTime == null || endTime.isEmpty();
        }

        int learnedMinutes() {
            return "2".equals(periodStatus) ? 0 : minutes + slices.size();
        }
    }

    static class Application {
        String studentId, status, applyDate, reason = "", photo;
    }

    static class Token {
        String token, studentId;
        /** 购课令牌的订单，试学令牌为 null */
        String orderBh;
    }

    /** 种子文件的结构 */
    static class Seed {
        JsonObject settings, appVersion;
        List<Learner> learners;
        List<Curriculum> curriculums;
        List<Order> orders;
        List<TheoryCourse> theoryCourses;
        List<Progress> progress;
        List<Chapter> chapters;
        List<Period> periods;
        List<Application> applications;
        Map<String, String> pages;
    }

    final JsonObject settings, appVersion;
    final List<Learner> learners;
    final List<Curriculum> curriculums;
    final List<Order> orders;
    final List<TheoryCourse> theoryCourses;
    final List<Progress> progress;
    final List<Chapter> chapters;
    final List<Period> periods;
    final List<Application> applications;
    final Map<String, String> pages;
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    /** studentId -> (questionBh -> 最近一次作答 "1"/"0") */
    final Map<String, Map<String, String>> answers = new HashMap<>();
    final List<Map<String, String>> feedbacks = new ArrayList<>();
    private int seq = 1;
    /** 服务器时钟偏差（毫秒，Backend.setClockSkew） */
    long clockSkew;

    private Store(Seed seed) {
        settings = seed.settings;
        appVersion = seed.appVersion;
        learners = seed.learners;
        curriculums = seed.curriculums;
        orders = seed.orders;
        theoryCourses = seed.theoryCourses;
        progress = seed.progress;
        chapters = seed.chapters;
        periods = seed.periods;
        applications = seed.applications;
        pages = seed.pages;
        for (Curriculum c : curriculums) {
            c.pic = putFile("PIC_" + c.curriculumBh, "pic.png", "", png(c.picColor));
        }
        for (Learner l : learners) {
            if (l.photoColor != null) {
                l.photo = putFile("PHOTO_" + l.studentId, "photo.png", "", png(l.photoColor));
            }
        }
        for (Chapter ch : chapters) {
            for (Question q : ch.questions) {
                if (q.picColor != null) {
                    putFile("QPIC_" + q.questionBh, "question.png", "", png(q.picColor));
                }
            }
        }
    }

    static Store load() {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException(SEED + " is not on the class path (stubs/data)");
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Store(new Gson().fromJson(text, Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 新编号：前缀 + 递增序号 */
    synchronized String next(String prefix) {
        return prefix + String.format(Locale.US, "%04d", ++seq);
    }

    String putFile(String fileBh, String fileName, String subjectBh, byte[] data) {
        StoredFile f = new StoredFile();
        f.fileBh = fileBh;
        f.fileName = fileName;
        f.subjectBh = subjectBh;
        f.data = data;
        files.put(fileBh, f);
        return fileBh;
    }

    int setting(String key) {
        return settings.get(key).getAsInt();
    }

    // ---- 查找 ----

    /** 按注册号、身份证号、学员编号或手机号找学员 */
    Learner learner(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (Learner l : learners) {
            if (key.equals(l.registerBh) || key.equals(l.idcard) || key.equals(l.studentId) || key.equals(l.loginName)) {
                return l;
            }
        }
        return null;
    }

    Curriculum curriculum(String bh) {
        for (Curriculum c : curriculums) {
            if (c.curriculumBh.equals(bh)) {
                return c;
            }
        }
        return null;
    }

    Order order(String orderBh) {
        for (Order o : orders) {
            if (o.orderBh.equals(orderBh)) {
                return o;
            }
        }
        return null;
    }

    /** 已付款、未结束的订单（正在学的课程） */
    Order activeOrder(Learner l, String curriculumBh) {
        for (Order o : orders) {
            if (o.registerBh.equals(l.registerBh) && o.paid && !o.finished
                    && (curriculumBh == null || curriculumBh.equals(o.curriculumBh))) {
                return o;
            }
        }
        return null;
    }

    /** 0 不可购买，1 学习，2 购买 */
    String optType(Learner l, Curriculum c) {
        if (activeOrder(l, c.curriculumBh) != null) {
            return "1";
        }
        return c.buyable ? "2" : "0";
    }

    TheoryCourse theoryCourse(String courseid) {
        for (TheoryCourse c : theoryCourses) {
            if (c.courseid.equals(courseid)) {
                return c;
            }
        }
        return null;
    }

    Progress progress(String studentId, String courseid, boolean create) {
        for (Progress p : progress) {
            if (p.studentId.equals(studentId) && p.courseid.equals(courseid)) {
                return p;
            }
        }
        if (!create) {
            return null;
        }
        Progress p = new Progress();
        p.studentId = studentId;
        p.courseid = courseid;
        progress.add(p);
        return p;
    }

    Chapter chapter(String chapterbh) {
        for (Chapter c : chapters) {
            if (c.chapterbh.equals(chapterbh)) {
                return c;
            }
        }
        return null;
    }

    Period period(String learnBh) {
        for (Period p : periods) {
            if (p.learnBh.equals(learnBh)) {
                return p;
            }
        }
        return null;
    }

    // ---- 学时 ----

    /** 某订单（试学为 null）已学分钟数 */
    int learnedMinutes(String studentId, String orderBh) {
        int sum = 0;
        for (Period p : periods) {
            if (p.studentId.equals(studentId) && java.util.Objects.equals(p.orderBh, orderBh)) {
                sum += p.learnedMinutes();
            }
        }
        return sum;
    }

    /** 订单（试学为 null）须学分钟数 */
    int neededMinutes(String orderBh) {
        if (orderBh == null) {
            return setting("trialMinutes");
        }
        Curriculum c = curriculum(order(orderBh).curriculumBh);
        return (int) Math.round(Double.parseDouble(c.effectiveHours) * 60);
    }

    /** 学员今天已学分钟数（今天收到的片段，加上今天开始的种子学时） */
    int todayMinutes(String studentId) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long dayStart = c.getTimeInMillis() / 1000;
        int sum = 0;
        for (Period p : periods) {
            if (!p.studentId.equals(studentId) || "2".equals(p.periodStatus)) {
                continue;
            }
            for (long sl : p.slices) {
                sum += sl >= dayStart ? 1 : 0;
            }
            if (parse(p.startTime) / 1000 >= dayStart) {
                sum += p.minutes;
            }
        }
        return sum;
    }

    // ---- 时间 ----

    static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static long parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    // ---- 图片 ----

    /** 画一张纯色 PNG（120x160） */
    static byte[] png(String color) {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
