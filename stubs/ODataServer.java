// Stand-in for an SAP Gateway OData V2 server used here because SapODataSource needs one and none
// can be had on this machine. Serves on 127.0.0.1:<port> what the client calls: the service
// catalog, $metadata, <EntitySet>/$count and <EntitySet> Atom feeds with $filter, $select,
// $skip/$top and server paging (Prefer: odata.maxpagesize=N, next link with $skiptoken).
// Each folder <dataDir>/<SERVICE>/ holding metadata.xml is one service at /sap/opu/odata/sap/<SERVICE>/;
// <EntitySet>.json there (an array of objects, null for null) holds the rows of that entity set.
// Usage: ODataServer <port> <dataDir> [user password]  (no user: no authentication check)
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves a service catalog, each service's $metadata, entity set counts and Atom feeds of whole
 * entity sets, read from folders of metadata.xml and JSON rows; it does less than an SAP Gateway
 * OData V2 service, answering only reads, only in Atom, with a subset of $filter.
 */
public class ODataServer {
  static final String CATALOG = "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
  static final String ROOT = "/sap/opu/odata/sap/";
  static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
  static Path dataDir;
  static String user, password;

  static class BadRequest extends RuntimeException {
    final int status;
    BadRequest(int status, String msg) { super(msg); this.status = status; }
  }

  static class EntitySet {
    String name, type;
    List<String> props = new ArrayList<>(), keys = new ArrayList<>();
    Map<String, String> types = new HashMap<>();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: odata-server <port> <dataDir> [user password]");
      System.exit(2);
    }
    dataDir = Paths.get(args[1]);
    if (args.length >= 4) { user = args[2]; password = args[3]; }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", ODataServer::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("OData stand-in on 127.0.0.1:" + args[0] + " serving " + dataDir.toAbsolutePath());
  }

  static void handle(HttpExchange ex) throws IOException {
    int status;
    try {
      if (!authorized(ex)) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"odata\"");
        throw new BadRequest(401, "Logon failed");
      }
      // Any method but GET gets 405 here, while OData V2 also defines POST, PUT, MERGE and DELETE
      // for creating, changing and removing entities.
      if (!ex.getRequestMethod().equals("GET")) throw new BadRequest(405, "Only GET is supported");
      String path = decode(ex.getRequestURI().getRawPath());
      Map<String, String> q = query(ex.getRequestURI().getRawQuery());
      String host = ex.getRequestHeaders().getFirst("Host");
      String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
      if (path.equals(CATALOG)) status = catalog(ex, base);
      else if (path.startsWith(ROOT)) status = service(ex, base, path.substring(ROOT.length()), q);
      else throw new BadRequest(404, "Resource not found: " + path);
    } catch (BadRequest e) {
      status = e.status;
      error(ex, status, e.getMessage());
    } catch (Exception e) {
      e.printStackTrace();
      status = 500;
      error(ex, status, String.valueOf(e));
    }
    System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
  }

  static boolean authorized(HttpExchange ex) {
    if (user == null) return true;
    String h = ex.getRequestHeaders().getFirst("Authorization");
    if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return false;
    try {
      String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
      return up.equals(user + ":" + password);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  // Percent-decoding of a URI part; a '+' stays a '+' (the client sends spaces as %20).
  static String decode(String s) {
    return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null)
      for (String p : raw.split("&")) {
        if (p.isEmpty()) continue;
        int i = p.indexOf('=');
        q.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
      }
    return q;
  }

  static int catalog(HttpExchange ex, String base) throws IOException {
    List<Map<String, Object>> results = new ArrayList<>();
    List<String> names = new ArrayList<>();
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dataDir)) {
      for (Path p : ds)
        if (Files.isRegularFile(p.resolve("metadata.xml"))) names.add(p.getFileName().toString());
    }
    Collections.sort(names);
    for (String name : names) {
      String id = name + "_0001", url = base + ROOT + name;
      Map<String, Object> s = new LinkedHashMap<>();
      s.put("__metadata", Map.of("id", base + CATALOG + "('" + id + "')", "uri", base + CATALOG + "('" + id + "')",
          "type", "CATALOGSERVICE.Service"));
      s.put("ID", id);
      s.put("Description", name);
      s.put("Title", name);
      s.put("TechnicalServiceName", name);
      s.put("TechnicalServiceVersion", 1);
      s.put("ServiceUrl", url);
      s.put("MetadataUrl", url + "/$metadata");
      results.add(s);
    }
    byte[] body = JSON.writeValueAsBytes(Map.of("d", Map.of("results", results)));
    send(ex, 200, "application/json; charset=utf-8", body);
    return 200;
  }

  static int service(HttpExchange ex, String base, String rest, Map<String, String> q) throws Exception {
    String[] seg = rest.replaceAll("/+$", "").split("/");
    Path dir = dataDir.resolve(seg[0]).normalize();
    if (seg[0].isEmpty() || !dir.startsWith(dataDir.normalize()) || !Files.isRegularFile(dir.resolve("metadata.xml")))
      throw new BadRequest(404, "No service found for namespace, name " + seg[0]);
    if (seg.length == 2 && seg[1].equals("$metadata")) {
      send(ex, 200, "application/xml; charset=utf-8", Files.readAllBytes(dir.resolve("metadata.xml")));
      return 200;
    }
    boolean count = seg.length == 3 && seg[2].equals("$count");
    // A path is served only as a whole entity set or its $count. A single entity by key such as
    // Set('1') fails the lookup below with 404, and a navigation property path gets 404 here.
    // OData V2 defines both kinds of request.
    if (seg.length != 2 && !count) throw new BadRequest(404, "Resource not found: " + rest);
    String format = q.get("$format");
    // $format=json, which OData V2 defines and SAP Gateway answers with a JSON body, is rejected
    // here with 400, so every feed is Atom.
    if (format != null && !format.equals("atom") && !format.equals("xml"))
      throw new BadRequest(400, "$format " + format + " is not supported by this stand-in");
    EntitySet es = loadMetadata(dir.resolve("metadata.xml")).get(seg[1]);
    if (es == null) throw new BadRequest(404, "Resource not found for segment '" + seg[1] + "'");

    List<Map<String, String>> rows = loadRows(dir.resolve(es.name + ".json"));
    if (q.get("$filter") != null) {
      // Only eq, ne, gt, ge, lt and le comparisons joined by and/or parse here. Negation with not,
      // arithmetic operators and functions such as substringof or startswith, all part of OData V2
      // $filter, end in 400.
      Predicate<Map<String, String>> f = new Filter(q.get("$filter"), es).parse();
      rows.removeIf(f.negate());
    }
    if (count) {
      send(ex, 200, "text/plain; charset=utf-8", String.valueOf(rows.size()).getBytes(StandardCharsets.UTF_8));
      return 200;
    }
    List<String> props = es.props;
    String select = q.get("$select");
    if (select != null && !select.trim().isEmpty() && !select.trim().equals("*")) {
      Set<String> sel = new HashSet<>();
      for (String s : select.split(",")) {
        if (!es.types.containsKey(s.trim())) throw new BadRequest(400, "Property '" + s.trim() + "' not found");
        sel.add(s.trim());
      }
      props = new ArrayList<>(es.props);
      props.retainAll(sel);
    }
    // $orderby, $expand and $inlinecount are never read. Rows keep the order of the JSON file and
    // the feed carries no m:count, whereas OData V2 sorts, expands and counts when asked.
    long skip = number(q, "$skip", 0), top = number(q, "$top", Long.MAX_VALUE);
    long end = Math.min(rows.size(), skip + Math.min(top, Integer.MAX_VALUE));
    long start = Math.min(end, number(q, "$skiptoken", skip));
    long pageSize = maxPageSize(ex.getRequestHeaders().getFirst("Prefer"));
    long stop = end - start <= pageSize ? end : start + pageSize;
    String next = null;
    if (stop < end) {
      // the next link repeats the request's own options so filter, select and window carry over
      StringBuilder sb = new StringBuilder(es.name).append('?');
      String raw = ex.getRequestURI().getRawQuery();
      if (raw != null)
        for (String p : raw.split("&"))
          if (!p.isEmpty() && !decode(p.split("=", 2)[0]).equals("$skiptoken")) sb.append(p).append('&');
      next = sb.append("$skiptoken=").append(stop).toString();
    }
    if (pageSize != Long.MAX_VALUE) ex.getResponseHeaders().set("Preference-Applied", "odata.maxpagesize=" + pageSize);
    String svc = base + ROOT + dir.getFileName() + "/";
    send(ex, 200, "application/atom+xml;type=feed; charset=utf-8",
        feed(svc, es, props, rows.subList((int) start, (int) stop), next).getBytes(StandardCharsets.UTF_8));
    return 200;
  }

  static long number(Map<String, String> q, String name, long dflt) {
    String v = q.get(name);
    if (v == null) return dflt;
    try {
      long n = Long.parseLong(v.replace("'", "").trim());
      if (n < 0) throw new NumberFormatException();
      return n;
    } catch (NumberFormatException e) {
      throw new BadRequest(400, "Invalid value '" + v + "' for " + name);
    }
  }

  // Prefer: odata.maxpagesize=N, also when sent as a parameter of another preference
  static long maxPageSize(String prefer) {
    if (prefer != null)
      for (String p : prefer.split("[,;]")) {
        String[] kv = p.trim().split("=", 2);
        if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("odata.maxpagesize")) {
          try {
            long n = Long.parseLong(kv[1].trim().replace("\"", ""));
            if (n > 0) return n;
          } catch (NumberFormatException e) {
          }
        }
      }
    return Long.MAX_VALUE;
  }

  static Map<String, EntitySet> loadMetadata(Path file) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(file.toFile());
    Map<String, EntitySet> types = new HashMap<>();
    NodeList ets = doc.getElementsByTagNameNS("*", "EntityType");
    for (int i = 0; i < ets.getLength(); i++) {
      Element et = (Element) ets.item(i);
      EntitySet es = new EntitySet();
      es.type = ((Element) et.getParentNode()).getAttribute("Namespace") + "." + et.getAttribute("Name");
      NodeList ps = et.getElementsByTagNameNS("*", "Property");
      for (int j = 0; j < ps.getLength(); j++) {
        Element p = (Element) ps.item(j);
        es.props.add(p.getAttribute("Name"));
        es.types.put(p.getAttribute("Name"), p.getAttribute("Type"));
      }
      NodeList ks = et.getElementsByTagNameNS("*", "PropertyRef");
      for (int j = 0; j < ks.getLength(); j++) es.keys.add(((Element) ks.item(j)).getAttribute("Name"));
      types.put(es.type, es);
    }
    Map<String, EntitySet> sets = new HashMap<>();
    NodeList ss = doc.getElementsByTagNameNS("*", "EntitySet");
    for (int i = 0; i < ss.getLength(); i++) {
      Element s = (Element) ss.item(i);
      EntitySet t = types.get(s.getAttribute("EntityType"));
      if (t == null) continue;
      EntitySet es = new EntitySet();
      es.name = s.getAttribute("Name");
      es.type = t.type;
      es.props = t.props;
      es.keys = t.keys;
      es.types = t.types;
      sets.put(es.name, es);
    }
    return sets;
  }

  // rows of an entity set; a set without a data file is empty
  static List<Map<String, String>> loadRows(Path file) throws IOException {
    List<Map<String, String>> rows = new ArrayList<>();
    if (!Files.isRegularFile(file)) return rows;
    for (Map<String, Object> r : JSON.readValue(file.toFile(), new TypeReference<List<Map<String, Object>>>() {})) {
      Map<String, String> row = new HashMap<>();
      r.forEach((k, v) -> row.put(k, v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString()));
      rows.add(row);
    }
    return rows;
  }

  static String feed(String svc, EntitySet es, List<String> props, List<Map<String, String>> rows, String next) {
    String now = DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS));
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xml:base=\"")
        .append(xml(svc)).append("\" xmlns=\"http://www.w3.org/2005/Atom\"")
        .append(" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"")
        .append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">\n")
        .append("<id>").append(xml(svc + es.name)).append("</id><title type=\"text\">").append(es.name)
        .append("</title><updated>").append(now).append("</updated><author><name/></author>")
        .append("<link href=\"").append(es.name).append("\" rel=\"self\" title=\"").append(es.name).append("\"/>\n");
    for (Map<String, String> row : rows) {
      String key = keyPredicate(es, row);
      sb.append("<entry><id>").append(xml(svc + key)).append("</id><title type=\"text\">").append(xml(key))
          .append("</title><updated>").append(now).append("</updated>")
          .append("<category term=\"").append(es.type)
          .append("\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>")
          .append("<link href=\"").append(xml(key)).append("\" rel=\"edit\" title=\"").append(es.type).append("\"/>")
          .append("<content type=\"application/xml\"><m:properties>");
      for (String p : props) {
        String v = row.get(p);
        if (v == null) sb.append("<d:").append(p).append(" m:null=\"true\"/>");
        else sb.append("<d:").append(p).append('>').append(xml(v)).append("</d:").append(p).append('>');
      }
      sb.append("</m:properties></content></entry>\n");
    }
    if (next != null) sb.append("<link rel=\"next\" href=\"").append(xml(next)).append("\"/>\n");
    return sb.append("</feed>\n").toString();
  }

  static String keyPredicate(EntitySet es, Map<String, String> row) {
    StringJoiner sj = new StringJoiner(",", es.name + "(", ")");
    for (String k : es.keys) {
      String v = row.get(k);
      // Only Edm.String keys get a quoted literal here, and every other key is written as its raw
      // text. OData V2 key predicates use typed forms instead, such as guid'...' or datetime'...',
      // or an L or M suffix for Int64 or Decimal.
      String lit = v == null ? "null" : es.types.get(k).equals("Edm.String") ? "'" + v.replace("'", "''") + "'" : v;
      sj.add(es.keys.size() == 1 ? lit : k + "=" + lit);
    }
    return sj.toString();
  }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static void error(HttpExchange ex, int status, String msg) throws IOException {
    String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
        + "<code>" + status + "</code><message xml:lang=\"en\">" + xml(String.valueOf(msg)) + "</message></error>";
    send(ex, status, "application/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("DataServiceVersion", "2.0");
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  // $filter: comparisons (eq ne gt ge lt le) joined by and / or, with parentheses.
  // Literals: 'text' ('' for a quote), datetime'...', numbers, true, false, null.
  static class Filter {
    final String s;
    final EntitySet es;
    int pos;

    Filter(String s, EntitySet es) { this.s = s; this.es = es; }

    Predicate<Map<String, String>> parse() {
      Predicate<Map<String, String>> p = or();
      skipBlanks();
      if (pos < s.length()) throw bad("unexpected '" + s.substring(pos) + "'");
      return p;
    }

    Predicate<Map<String, String>> or() {
      Predicate<Map<String, String>> p = and();
      while (keyword("or")) p = p.or(and());
      return p;
    }

    Predicate<Map<String, String>> and() {
      Predicate<Map<String, String>> p = primary();
      while (keyword("and")) p = p.and(primary());
      return p;
    }

    Predicate<Map<String, String>> primary() {
      skipBlanks();
      if (pos < s.length() && s.charAt(pos) == '(') {
        pos++;
        Predicate<Map<String, String>> p = or();
        skipBlanks();
        if (pos >= s.length() || s.charAt(pos) != ')') throw bad("missing ')'");
        pos++;
        return p;
      }
      String prop = word();
      String type = es.types.get(prop);
      if (type == null) throw bad("property '" + prop + "' not found");
      String op = word();
      if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(op)) throw bad("unknown operator '" + op + "'");
      String lit = literal();
      return row -> test(type, row.get(prop), op, lit);
    }

    boolean keyword(String k) {
      int save = pos;
      if (word().equals(k)) return true;
      pos = save;
      return false;
    }

    String word() {
      skipBlanks();
      int st = pos;
      while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '/')) pos++;
      return s.substring(st, pos);
    }

    // returns the literal's text, or null for null; typed literals (datetime'...') lose their prefix
    String literal() {
      skipBlanks();
      int st = pos;
      while (pos < s.length() && s.charAt(pos) != '\'' && s.charAt(pos) != ' ' && s.charAt(pos) != ')') pos++;
      String word = s.substring(st, pos);
      if (pos < s.length() && s.charAt(pos) == '\'') {
        if (!word.isEmpty() && !List.of("datetime", "datetimeoffset", "time").contains(word)) throw bad("unknown literal type " + word);
        StringBuilder sb = new StringBuilder();
        for (pos++; ; pos++) {
          if (pos >= s.length()) throw bad("unterminated string");
          if (s.charAt(pos) == '\'') {
            if (pos + 1 < s.length() && s.charAt(pos + 1) == '\'') pos++;
            else break;
          }
          sb.append(s.charAt(pos));
        }
        pos++;
        return sb.toString();
      }
      if (word.isEmpty()) throw bad("literal expected at " + st);
      if (word.equals("null")) return null;
      if (word.equals("true") || word.equals("false")) return word;
      try {
        return new BigDecimal(word.replaceAll("[mMdDlLfF]$", "")).toPlainString();
      } catch (NumberFormatException e) {
        throw bad("bad literal '" + word + "'");
      }
    }

    void skipBlanks() {
      while (pos < s.length() && s.charAt(pos) == ' ') pos++;
    }

    BadRequest bad(String msg) { return new BadRequest(400, "Invalid filter expression '" + s + "': " + msg); }

    boolean test(String type, String value, String op, String lit) {
      if (value == null || lit == null) {
        boolean same = value == null && lit == null;
        return op.equals("eq") ? same : op.equals("ne") && !same;
      }
      int c;
      if (type.startsWith("Edm.DateTime")) c = dateTime(value).compareTo(dateTime(lit));
      else if (type.matches("Edm\\.(Decimal|Double|Single|Int16|Int32|Int64|Byte|SByte)")) {
        try {
          c = new BigDecimal(value).compareTo(new BigDecimal(lit));
        } catch (NumberFormatException e) {
          throw bad("'" + lit + "' is not a number");
        }
      } else c = value.compareTo(lit);
      switch (op) {
        case "eq": return c == 0;
        case "ne": return c != 0;
        case "gt": return c > 0;
        case "ge": return c >= 0;
        case "lt": return c < 0;
        default: return c <= 0;
      }
    }

    // lenient: yyyy-MM-dd[THH:mm[:ss[.fff]]], a space for the T, or yyyyMMdd
    LocalDateTime dateTime(String v) {
      String t = v.trim().replace(' ', 'T').replaceAll("(Z|[+-]\\d\\d:\\d\\d)$", "");
      try {
        if (t.matches("\\d{8}")) return LocalDate.parse(t, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay();
        if (t.length() == 10) return LocalDate.parse(t).atStartOfDay();
        return LocalDateTime.parse(t);
      } catch (Exception e) {
        throw bad("'" + v + "' is not a date/time");
      }
    }
  }
}
