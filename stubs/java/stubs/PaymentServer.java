/*
 * Stand-in for the payment server, which can't be had here: a small HTTP server on this machine at
 * the address ConstUtils.getURL_Connect() points to. It knows the terminals and orders of
 * merchant.txt and keeps the payments it makes in memory. It answers only the calls the app makes:
 * mercury_props, mercury_pay_prep, mercury_pay, check (POSTed JSON) and mercury_archive.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ua.renlalix.mercurypay.utils.ConstUtils;

public final class PaymentServer {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    static final class Order {
        String id;
        String oper;
        String receiver;
        String number;
        String details;
        double amount;
        boolean paid;
    }

    public static final class Payment {
        public String refpay;
        public String terminal;
        public String status;
        public String phone;
        public String mail;
        public byte[] sign;
        Order order;
        double amount;
        String currency;
        Date date;
    }

    private final Set<String> terminals = new HashSet<String>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Map<String, Payment> payments = new LinkedHashMap<String, Payment>();
    private int lastRef = 0;
    private HttpServer server;

    /** Reads merchant.txt and serves at ConstUtils.getURL_Connect(). */
    public static PaymentServer start() throws IOException {
        PaymentServer ps = new PaymentServer();
        ps.load();
        URI base = URI.create(ConstUtils.getURL_Connect());
        ps.server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        final String prefix = base.getPath() + "/";
        final PaymentServer self = ps;
        ps.server.createContext(prefix, exchange -> self.serve(exchange, exchange.getRequestURI().getPath().substring(prefix.length())));
        ps.server.start();
        return ps;
    }

    public void stop() {
        server.stop(0);
    }

    /** The terminal ids merchant.txt knows. */
    public synchronized List<String> terminals() {
        return new ArrayList<String>(terminals);
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<Payment>(payments.values());
    }

    private void load() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                PaymentServer.class.getResourceAsStream("/merchant.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\t");
            if (f[0].equals("terminal")) {
                terminals.add(f[1]);
            } else if (f[0].equals("order")) {
                Order o = new Order();
                o.id = f[1];
                o.oper = f[2];
                o.receiver = f[3];
                o.number = f[4];
                o.details = f[5];
                o.amount = f.length > 6 ? Double.parseDouble(f[6]) : 0;
                orders.put(o.id, o);
            }
        }
        in.close();
    }

    private void serve(HttpExchange exchange, String oper) throws IOException {
        byte[] body;
        int code = 200;
        try {
            Map<String, String> p = "POST".equals(exchange.getRequestMethod())
                    ? jsonParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : queryParams(exchange.getRequestURI().getRawQuery());
            JSONObject reply;
            synchronized (this) {
                reply = answer(oper, p);
            }
            if (reply == null) {
                code = 404;
                reply = reply("CODE0404", "Unknown operation " + oper);
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            code = 400;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String oper, Map<String, String> p) throws JSONException {
        if (!terminals.contains(p.get("imei"))) {
            return reply("CODE1000", "Терминал " + p.get("imei") + " не зарегистрирован");
        }
        if (oper.equals("mercury_props")) {
            return reply("CODE0000", "");
        } else if (oper.equals("mercury_pay_prep")) {
            return prepare(p);
        } else if (oper.equals("mercury_pay")) {
            return pay(p);
        } else if (oper.equals("check")) {
            return check(p);
        } else if (oper.equals("mercury_archive")) {
            return archive(p);
        }
        return null;
    }

    private JSONObject prepare(Map<String, String> p) throws JSONException {
        Order o = orders.get(p.get("operid"));
        if (o == null || !o.oper.equals(p.get("oper"))) {
            return reply("CODE0004", "Платеж " + p.get("operid") + " не найден");
        }
        if (o.paid) {
            return reply("CODE0009", "Заказ " + o.number + " уже оплачен");
        }
        Payment pm = new Payment();
        pm.refpay = String.valueOf(++lastRef);
        pm.terminal = p.get("imei");
        pm.order = o;
        payments.put(pm.refpay, pm);
        JSONObject jo = reply("CODE0000", "")
                .put("refpay", pm.refpay)
                .put("receiver", o.receiver)
                .put("numzakaz", o.number)
                .put("details", o.details);
        if (o.oper.equals("DELIVERY")) {
            jo.put("amt", o.amount);
        }
        return jo;
    }

    private JSONObject pay(Map<String, String> p) throws JSONException {
        Payment pm = payments.get(p.get("refpay"));
        if (pm == null || !pm.order.id.equals(p.get("operid")) || !pm.terminal.equals(p.get("imei"))) {
            return reply("CODE0004", "Платеж " + p.get("refpay") + " не найден");
        }
        if (pm.order.paid) {
            return reply("CODE0009", "Заказ " + pm.order.number + " уже оплачен");
        }
        double amount;
        try {
            amount = Double.parseDouble(p.get("amt"));
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (amount <= 0 || (pm.order.oper.equals("DELIVERY") && Math.abs(amount - pm.order.amount) > 0.001)) {
            return reply("CODE0006", "Неверная сумма платежа: " + p.get("amt"));
        }
        pm.amount = amount;
        pm.currency = p.get("ccy");
        pm.phone = p.get("phone");
        pm.date = new Date();

        String pan;
        String yymm;
        String track = p.get("track");
        if (track != null && track.length() > 0) {
            String[] parts = track.replace(";", "").replace("?", "").split("=");
            pan = parts[0];
            yymm = parts.length > 1 && parts[1].length() >= 4 ? parts[1].substring(0, 4) : "";
        } else {
            String expd = String.valueOf(p.get("expd"));
            pan = String.valueOf(p.get("card"));
            yymm = expd.length() == 4 ? expd.substring(2) + expd.substring(0, 2) : "";
        }
        if (!luhn(pan) || !current(yymm)) {
            pm.status = "er";
            return reply("CODE0005", "Операция отклонена банком");
        }
        pm.status = "pr";
        pm.order.paid = true;
        return reply("CODE0000", "").put("refpay", pm.refpay);
    }

    private JSONObject check(Map<String, String> p) throws JSONException {
        Payment pm = payments.get(p.get("refpay"));
        if (pm == null || !"pr".equals(pm.status)) {
            return reply("CODE0008", "Платеж " + p.get("refpay") + " не найден или чек уже отправлен");
        }
        byte[] sign;
        try {
            sign = Base64.getMimeDecoder().decode(String.valueOf(p.get("image")));
        } catch (IllegalArgumentException e) {
            sign = new byte[0];
        }
        if (sign.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(sign, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            return reply("CODE0008", "Подпись не является изображением PNG");
        }
        pm.phone = p.get("phone");
        pm.mail = p.get("mail");
        pm.sign = sign;
        pm.status = "ct";
        return reply("CODE0000", "");
    }

    private JSONObject archive(Map<String, String> p) throws JSONException {
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -Integer.parseInt(p.get("days")));
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        JSONArray pays = new JSONArray();
        for (Payment pm : payments.values()) {
            if (pm.status != null && pm.terminal.equals(p.get("imei")) && !pm.date.before(from.getTime())) {
                pays.put(new JSONObject()
                        .put("status", pm.status)
                        .put("date", df.format(pm.date))
                        .put("details", pm.order.details)
                        .put("amt", pm.amount)
                        .put("ccy", pm.currency)
                        .put("receiver", pm.order.receiver)
                        .put("numzakaza", pm.order.number));
            }
        }
        return reply("CODE0000", "").put("pays", pays);
    }

    /** The reply envelope: ercode and ermess; CODE0000 is success. */
    private static JSONObject reply(String code, String message) throws JSONException {
        return new JSONObject().put("ercode", code).put("ermess", message);
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** A card is good through the last day of its expiry month. */
    private static boolean current(String yymm) {
        if (!yymm.matches("[0-9]{4}")) {
            return false;
        }
        int month = Integer.parseInt(yymm.substring(2));
        if (month < 1 || month > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int expiry = (2000 + Integer.parseInt(yymm.substring(0, 2))) * 12 + month;
        return expiry >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    private static Map<String, String> queryParams(String query) {
        Map<String, String> p = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static Map<String, String> jsonParams(String body) throws JSONException {
        JSONObject jo = new JSONObject(body);
        Map<String, String> p = new HashMap<String, String>();
        for (Iterator<String> keys = jo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            p.put(key, jo.isNull(key) ? null : jo.getString(key));
        }
        return p;
    }
}
