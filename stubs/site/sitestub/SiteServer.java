/*
 * Stand-in for the manga site that the app reads (http://de.ninemanga.com), which these machines
 * cannot reach. It serves, on 127.0.0.1, the pages that the app's parsers read, each computed from
 * the catalogue beside it (catalogue.txt) and the request, and a plain solid PNG for each cover and
 * page. start() points the JVM's http.proxyHost and http.proxyPort at it, so the app's http
 * requests, with their URLs as written, reach it.
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class SiteServer {
    public static final String HOST = "http://de.ninemanga.com";
    /** Manga on one page of a listing. */
    public static final int PER_PAGE = 5;

    private static final Pattern LISTING = Pattern.compile("/category/(.+)_(\\d+)\\.htm");
    private static final Pattern DETAIL = Pattern.compile("/manga/(\\d+)\\.html");
    private static final Pattern CHAPTER = Pattern.compile("/chapter/(\\d+)/(\\d+)-(\\d+)\\.html");
    private static final Pattern COVER = Pattern.compile("/img/cover/(\\d+)\\.png");
    private static final Pattern PAGE = Pattern.compile("/img/page/(\\d+)/(\\d+)/(\\d+)\\.png");

    /** One manga of the catalogue; its index in the catalogue is its number on the site. */
    public static final class Entry {
        public final int index;
        public final String name;
        public final List<String> genres = new ArrayList<>();
        public final String release;
        public final String intro;
        /** Page count of each chapter, oldest first. */
        public final int[] pages;
        /** The site lists it but has lost its page: its detail page is not found. */
        public final boolean gone;

        Entry(int index, String line) {
            String[] fields = line.split("\\|");
            this.index = index;
            name = fields[0].trim();
            for (String genre : fields[1].split(",")) {
                genres.add(genre.trim());
            }
            release = fields[2].trim();
            intro = fields[3].trim();
            String[] counts = fields[4].split(",");
            pages = new int[counts.length];
            for (int i = 0; i < counts.length; i++) {
                pages[i] = Integer.parseInt(counts[i].trim());
            }
            gone = fields.length > 5 && fields[5].trim().equals("gone");
        }

        /** Chapter numbers start at 1; the id is unique on the whole site. */
        public String chapterId(int chapter) {
            return String.valueOf(index * 100 + chapter);
        }

        public String chapterName(int chapter) {
            return name + " " + chapter;
        }

        /** The chapter's page p. */
        public String chapterUrl(int chapter, int p) {
            return HOST + "/chapter/" + index + "/" + chapterId(chapter) + "-" + p + ".html";
        }
    }

    public final List<Entry> catalogue = new ArrayList<>();
    private final HttpServer server;

    private SiteServer() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                SiteServer.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                catalogue.add(new Entry(catalogue.size(), line));
            }
        }
        reader.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    /** Starts the site on a free port and sends the JVM's http requests to it. */
    public static SiteServer start() throws IOException {
        SiteServer site = new SiteServer();
        site.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.server.getAddress().getPort()));
        return site;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        Matcher m;
        if (path.equals("/category/index")) {
            body = html(genreIndex());
        } else if ((m = LISTING.matcher(path)).matches()) {
            body = html(listing(match(m.group(1), null), Integer.parseInt(m.group(2))));
        } else if (path.equals("/search/")) {
            String query = "";
            int page = 1;
            for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
                String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8);
                if (pair.startsWith("wd=")) {
                    query = value;
                } else if (pair.startsWith("page=")) {
                    page = Integer.parseInt(value.replace(".html", ""));
                }
            }
            body = html(listing(match(null, query), page));
        } else if ((m = DETAIL.matcher(path)).matches() && entry(m.group(1)) != null && !entry(m.group(1)).gone) {
            body = html(detail(entry(m.group(1))));
        } else if ((m = CHAPTER.matcher(path)).matches() && entry(m.group(1)) != null) {
            body = chapter(entry(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else if ((m = COVER.matcher(path)).matches() && entry(m.group(1)) != null) {
            type = "image/png";
            body = png(60, 80, 0x3060A0 + Integer.parseInt(m.group(1)) * 0x0F1A05);
        } else if ((m = PAGE.matcher(path)).matches()) {
            type = "image/png";
            body = png(120, 160, 0xE0E0E0 - Integer.parseInt(m.group(3)) * 0x0A0A0A);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            body = html("<p>Not found</p>");
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Entry entry(String number) {
        int index = Integer.parseInt(number);
        return index < catalogue.size() ? catalogue.get(index) : null;
    }

    /** The manga of a genre slug ("index" for all, else as the app builds it: "slice+of+life"), or whose name holds the query. */
    private List<Entry> match(String slug, String query) {
        List<Entry> found = new ArrayList<>();
        for (Entry e : catalogue) {
            boolean inGenre = false;
            for (String genre : e.genres) {
                inGenre |= genre.toLowerCase().replace(" ", "+").equals(slug);
            }
            if (query == null ? "index".equals(slug) || inGenre : e.name.toLowerCase().contains(query.toLowerCase())) {
                found.add(e);
            }
        }
        return found;
    }

    private String genreIndex() {
        TreeSet<String> genres = new TreeSet<>();
        for (Entry e : catalogue) {
            genres.addAll(e.genres);
        }
        StringBuilder s = new StringBuilder("<ul class=\"abcidex\">");
        for (String genre : genres) {
            s.append("<li><a href=\"/category/").append(genre.toLowerCase().replace(" ", "+")).append("_1.htm\">")
                    .append(escape(genre)).append("</a></li>");
        }
        return s.append("</ul>").toString();
    }

    /**
     * Page p of a listing: the pager, then the manga of that page (none past the last). The pager
     * shows the page numbers up to the next page, which the last page links too.
     */
    private String listing(List<Entry> entries, int p) {
        StringBuilder s = new StringBuilder("<ul class=\"pagelist\">");
        for (int i = 1; i <= p + 1; i++) {
            s.append("<li><a>").append(i).append("</a></li>");
        }
        s.append("</ul><ul class=\"direlist\">");
        for (int i = (p - 1) * PER_PAGE; i >= 0 && i < Math.min(entries.size(), p * PER_PAGE); i++) {
            Entry e = entries.get(i);
            int newest = e.pages.length;
            s.append("<li><dl class=\"bookinfo\"><dt><a href=\"/manga/").append(e.index).append(".html\"><img src=\"")
                    .append(HOST).append("/img/cover/").append(e.index).append(".png\"></a></dt><dd>")
                    .append("<a class=\"bookname\" href=\"/manga/").append(e.index).append(".html\">").append(escape(e.name)).append("</a>")
                    .append("<p>").append(escape(e.intro)).append("</p>")
                    .append("<a class=\"chaptername\" href=\"").append(e.chapterUrl(newest, 1).substring(HOST.length())).append("\">")
                    .append(escape(e.chapterName(newest))).append("</a>")
                    .append("<span>").append(e.release).append("</span></dd></dl></li>");
        }
        return s.append("</ul>").toString();
    }

    /** The manga's page: its facts, then its chapters, newest first, each linking its page 1. */
    private String detail(Entry e) {
        StringBuilder s = new StringBuilder("<ul class=\"message\"><li>").append(escape(e.name)).append("</li>")
                .append("<li>Genre(s): ").append(escape(String.join(", ", e.genres))).append("</li>")
                .append("<li>").append(escape(e.intro)).append("</li></ul><ul class=\"sub_vol_ul\">");
        for (int c = e.pages.length; c >= 1; c--) {
            s.append("<li><a class=\"chapter_list_a\" href=\"").append(e.chapterUrl(c, 1)).append("\">")
                    .append(escape(e.chapterName(c))).append("</a></li>");
        }
        return s.append("</ul>").toString();
    }

    /** Page p of a chapter: the page selector, and that page's image; null when there is no such page. */
    private byte[] chapter(Entry e, int id, int p) {
        int c = id - e.index * 100;
        if (c < 1 || c > e.pages.length || p < 1 || p > e.pages[c - 1]) {
            return null;
        }
        StringBuilder s = new StringBuilder("<h1>").append(escape(e.chapterName(c))).append("</h1><select id=\"page\">");
        for (int i = 1; i <= e.pages[c - 1]; i++) {
            s.append("<option value=\"").append(e.chapterUrl(c, i)).append("\">").append(i).append("</option>");
        }
        s.append("</select><div class=\"pic_box\"><img src=\"").append(HOST).append("/img/page/")
                .append(e.index).append("/").append(id).append("/").append(p).append(".png\"></div>");
        return html(s.toString());
    }

    private static byte[] html(String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A PNG of one solid colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                for (int x = 0; x < width; x++) {
                    deflate.write(rgb >> 16 & 0xFF);
                    deflate.write(rgb >> 8 & 0xFF);
                    deflate.write(rgb & 0xFF);
                }
            }
        }
        byte[] ihdr = {0, 0, (byte) (width >> 8), (byte) width, 0, 0, (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(data.length >> shift);
        }
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        long value = crc.getValue();
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((int) (value >> shift));
        }
    }
}
