// Backend stand-in (test/start class path only) for cxjt's service http://service.example:8090: /cyryedu (sign-up,
// identity photos, login, course list, orders, purchase history, version check, pictures) and /hdpay (payApp, which
// answers WeChat's signed prepay fields; WeChat's own servers are not rebuilt, so nothing marks an order paid).
package com.veltanix.stub;

import com.veltanix.stub.Backend.Req;
import com.veltanix.stub.Backend.Resp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class CxjtService implements Backend.Service {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Resp handle(Req req, Store s) throws Exception {
        String[] p = req.path.replaceAll("^/+", "").split("/");
        if (req.path.equals("/hdpay/api/v1/order/payApp")) {
            return "PATCH".equals(req.method) ? payApp(req, s) : Resp.status(405, "PATCH only");
        }
        if (p.length == 3 && p[0].equals("cyryedu") && p[1].equals("files")) {
            return Resp.file(s.files.get(p[2]));
        }
        if (p.length < 3 || !p[0].equals("cyryedu") || !p[1].equals("mobile")) {
            return Resp.status(404, "not found");
        }
        String arg = p.length > 3 ? p[3] : "";
        switch (p[2]) {
            case "sendPhoneVaildCode":
                return sendCode(arg, s);
            case "saveRegisterInfo":
                return register(req, s);
            case "initUploadPage": {
                Store.Learner l = s.learner(arg);
                return l == null ? Resp.fail("1", "注册信息不存在") : Resp.ok(l.name);
            }
            case "uploadPicInfo":
                return upload(req, s);
            case "verifyFaceInfo":
                return verify(req, s);
            case "mobileLoginIn":
                return login(req, s);
            case "hasFinishRegister": {
                Store.Learner l = s.learner(arg);
                return l == null ? Resp.fail("1", "注册信息不存在") : Resp.ok(l.verified ? "1" : "0");
            }
            case "showCyryCurriculum":
                return curriculums(arg, s);
            case "queryRegInfo": {
                Store.Learner l = s.learner(arg);
                if (l == null) {
                    return Resp.fail("1", "注册信息不存在");
                }
                Map<String, String> record = new LinkedHashMap<>();
                record.put(l.idcard, l.loginName);
                return Resp.ok(record);
            }
            case "finishOrder":
                return finishOrder(arg, p.length > 4 ? p[4] : "", s);
            case "saveOrder":
                return saveOrder(req, s);
            case "showPurchaseHistory":
                return history(arg, s);
            case "detectionVersionUpdate":
                return Resp.ok(s.appVersion);
            default:
                return Resp.status(404, "not found");
        }
    }

    private Resp sendCode(String phone, Store s) {
        if (!phone.matches("1\\d{10}")) {
            return Resp.fail("1", "手机号码格式有误");
        }
        if (s.learner(phone) != null) {
            return Resp.fail("1", "该手机号已注册");
        }
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        s.smsCodes.put(phone, code);
        // The code only goes to this process's standard output and no text message is sent, so
        // whoever runs the stub reads it from the console and sends it back as vaildCode to
        // saveRegisterInfo.
        System.out.println("[stub] SMS to " + phone + ": 验证码 " + code);
        return Resp.json("0", "验证码已发送", null, null);
    }

    private Resp register(Req req, Store s) {
        String phone = req.str("loginName"), code = req.str("vaildCode"), passwd = req.str("passwd");
        String name = req.str("name").trim(), idcard = req.str("personNum").trim().toUpperCase(Locale.US);
        if (s.learner(phone) != null) {
            return Resp.fail("1", "该手机号已注册");
        }
        if (!code.equals(s.smsCodes.get(phone))) {
            return Resp.fail("1", "短信验证码错误");
        }
        if (passwd.isEmpty() || !passwd.equals(req.str("rePasswd"))) {
            return Resp.fail("1", "两次密码不一致");
        }
        if (name.isEmpty()) {
            return Resp.fail("1", "请输入姓名");
        }
        if (!idcard.matches("\\d{17}[\\dX]")) {
            return Resp.fail("1", "身份证号码格式有误");
        }
        if (s.learner(idcard) != null) {
            return Resp.fail("1", "该身份证号已注册");
        }
        s.smsCodes.remove(phone);
        Store.Learner l = new Store.Learner();
        l.registerBh = s.next("REG");
        l.studentId = "S" + l.registerBh.substring(3);
        l.loginName = phone;
        l.passwd = passwd;
        l.name = name;
        l.idcard = idcard;
        s.learners.add(l);
        return Resp.ok(l.registerBh);
    }

    /** 表单：file 为图片的十六进制文字；oldFileId 非空时替换原文件 */
    private Resp upload(Req req, Store s) {
        byte[] data = hex(req.str("file"));
        if (data == null || data.length == 0) {
            return Resp.fail("1", "文件为空或格式有误");
        }
        String old = req.str("oldFileId");
        if (!old.isEmpty()) {
            s.files.remove(old);
        }
        String name = req.str("fileName");
        String fileBh = s.putFile(s.next("F"), name.substring(name.lastIndexOf('/') + 1), req.str("subjectBh"), data);
        Map<String, String> record = new LinkedHashMap<>();
        record.put("fileBh", fileBh);
        return Resp.ok(record);
    }

    private Resp verify(Req req, Store s) {
        Store.Learner l = s.learner(req.str("registerBh"));
        if (l == null) {
            return Resp.fail("1", "注册信息不存在");
        }
        String[] ids = {req.str("cardFrontPic"), req.str("facePic"), req.str("pickPic")};
        for (String id : ids) {
            if (!s.files.containsKey(id)) {
                return Resp.fail("1", "请先上传身份证照片及正面免冠照");
            }
        }
        l.verified = true;
        // 免冠照作为学员头像
        l.photo = ids[2];
        return Resp.json("0", "核验成功", null, null);
    }

    private Resp login(Req req, Store s) {
        Store.Learner l = s.learner(req.str("loginName"));
        if (l == null || !l.loginName.equals(req.str("loginName")) || !l.passwd.equals(req.str("passwd"))) {
            return Resp.fail("1", "用户名或密码错误");
        }
        Map<String, String> record = new LinkedHashMap<>();
        record.put("registerBh", l.registerBh);
        record.put("idcard", l.idcard);
        return Resp.ok(record);
    }

    private Resp curriculums(String registerBh, Store s) {
        Store.Learner l = s.learner(registerBh);
        if (l == null) {
            return Resp.fail("1", "注册信息不存在");
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Store.Curriculum c : s.curriculums) {
            Store.Order o = s.activeOrder(l, c.curriculumBh);
            Map<String, String> m = new LinkedHashMap<>();
            m.put("curriculumBh", c.curriculumBh);
            m.put("curriculumName", c.curriculumName);
            m.put("curriculumPic", "files/" + c.pic);
            m.put("effectiveHours", c.effectiveHours);
            m.put("hasHours", o == null ? "0" : String.format(Locale.US, "%.1f", s.learnedMinutes(l.studentId, o.orderBh) / 60.0));
            m.put("price", c.price);
            m.put("optType", s.optType(l, c));
            list.add(m);
        }
        return Resp.ok(list);
    }

    /** 学时用完的订单结束，课程回到可购买 */
    private Resp finishOrder(String registerBh, String curriculumBh, Store s) {
        Store.Learner l = s.learner(registerBh);
        Store.Order o = l == null ? null : s.activeOrder(l, curriculumBh);
        if (o == null) {
            return Resp.fail("1", "没有进行中的订单");
        }
        if (s.learnedMinutes(l.studentId, o.orderBh) < s.neededMinutes(o.orderBh)) {
            return Resp.fail("1", "课程学时尚未学完");
        }
        o.finished = true;
        return Resp.json("0", "订单已结束", null, null);
    }

    private Resp saveOrder(Req req, Store s) {
        Store.Learner l = s.learner(req.str("registerBh"));
        Store.Curriculum c = s.curriculum(req.str("curriculumBh"));
        if (l == null || c == null) {
            return Resp.fail("1", "学员或课程不存在");
        }
        if (!"2".equals(s.optType(l, c))) {
            return Resp.fail("1", "该课程当前不能购买");
        }
        if (!s.files.containsKey(req.str("signPic"))) {
            return Resp.fail("1", "请先上传签名");
        }
        Store.Order o = new Store.Order();
        o.orderBh = s.next("O");
        o.registerBh = l.registerBh;
        o.curriculumBh = c.curriculumBh;
        o.signPic = req.str("signPic");
        o.createTime = Store.format(System.currentTimeMillis());
        s.orders.add(o);
        return Resp.ok(o.orderBh);
    }

    /** 每门买过的课程：已购买次数（已付款的订单）与已完成次数 */
    private Resp history(String registerBh, Store s) {
        Store.Learner l = s.learner(registerBh);
        if (l == null) {
            return Resp.fail("1", "注册信息不存在");
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Store.Curriculum c : s.curriculums) {
            int total = 0, finished = 0;
            for (Store.Order o : s.orders) {
                if (o.registerBh.equals(l.registerBh) && o.curriculumBh.equals(c.curriculumBh) && o.paid) {
                    total++;
                    finished += o.finished ? 1 : 0;
                }
            }
            if (total > 0) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("curriculumName", c.curriculumName);
                m.put("totalCnt", String.valueOf(total));
                m.put("finishCnt", String.valueOf(finished));
                list.add(m);
            }
        }
        return Resp.ok(list);
    }

    /** 微信 APP 支付的预支付字段，按微信的规则签名（MD5，键按字典序，末尾 key=商户密钥） */
    private Resp payApp(Req req, Store s) throws Exception {
        Store.Order o = s.order(req.str("orderBh"));
        if (o == null) {
            return Resp.fail("1", "订单不存在");
        }
        if (o.paid) {
            return Resp.fail("1", "订单已支付");
        }
        if (!"2".equals(req.str("payWay"))) {
            return Resp.fail("1", "不支持的支付方式");
        }
        if (o.prepayId == null) {
            // The prepay id is built here from the clock and the order number rather than obtained
            // from WeChat's unified-order call, so WeChat never issued it and a WeChat client
            // cannot complete a payment with it.
            o.prepayId = "wx" + Long.toHexString(System.currentTimeMillis()) + o.orderBh;
            o.nonceStr = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        }
        Map<String, String> signed = new TreeMap<>();
        signed.put("appid", "YOUR_WECHAT_APP_ID");
        signed.put("noncestr", o.nonceStr);
        signed.put("package", "Sign=WXPay");
        signed.put("partnerid", s.settings.get("mchid").getAsString());
        signed.put("prepayid", o.prepayId);
        signed.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder text = new StringBuilder();
        signed.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        text.append("key=").append(s.settings.get("payKey").getAsString());
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format(Locale.US, "%02X", b));
        }
        Map<String, String> record = new LinkedHashMap<>();
        record.put("mchid", signed.get("partnerid"));
        record.put("prepayId", o.prepayId);
        record.put("nonceStr", o.nonceStr);
        record.put("timestamp", signed.get("timestamp"));
        record.put("sign", sign.toString());
        return Resp.ok(record);
    }

    private static byte[] hex(String text) {
        if (text.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16), lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
