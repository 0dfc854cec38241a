package schoolserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The digital channel (photo albums), from the data file photos.json: the album list with the
 * teacher's favourites and the school's recommended photos, a teacher's like of a photo (it joins or
 * leaves the photo's FavouredBy) and a view of one (Views). FavoriteTotal and CommentTotal are the
 * lengths of FavouredBy and Comments. The media files the data names are placeholders made here.
 */
public class PhotoCalls {

    static void register(SchoolServer s) {
        s.files.add(PhotoCalls::file);
        s.calls.put("GetDigitalChannelPhotoList", PhotoCalls::photoList);
        s.calls.put("DigitalChannelPhotoLike", PhotoCalls::like);
        s.calls.put("DigitalChannelPhotoView", PhotoCalls::view);
    }

    static JSONObject data(Req r) throws JSONException {
        return r.server.data.getJSONObject("photos");
    }

    /** The session's teacher, when the call's CurrentUserID is that teacher's UserID; else null. */
    static JSONObject teacher(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        return teacher != null && teacher.getInt("UserID") == r.request.optInt("CurrentUserID", -1) ? teacher : null;
    }

    /** Every album (with its cover, the first photo, and photo count), every photo and the teacher's favourites. */
    static JSONObject photoList(Req r) throws JSONException {
        JSONObject teacher = teacher(r);
        if (teacher == null) {
            return Req.error(401);
        }
        JSONObject data = data(r);
        JSONArray photos = new JSONArray();
        JSONArray favourites = new JSONArray();
        JSONArray all = data.getJSONArray("Photos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            photos.put(totals(p, new JSONObject(p, new String[] {"PhotoID", "AlbumID", "Type", "Title", "Description",
                    "FilePath", "OriginalFilePath", "DateInput"})));
            if (favouredBy(p, teacher.getString("UserLogin")) >= 0) {
                favourites.put(p.getInt("PhotoID"));
            }
        }
        JSONArray albums = new JSONArray();
        for (int i = 0; i < data.getJSONArray("Albums").length(); i++) {
            JSONObject album = new JSONObject(data.getJSONArray("Albums").getJSONObject(i).toString());
            int count = 0;
            String cover = "";
            for (int j = 0; j < all.length(); j++) {
                if (all.getJSONObject(j).getInt("AlbumID") == album.getInt("AlbumID") && count++ == 0) {
                    cover = all.getJSONObject(j).getString("FilePath");
                }
            }
            albums.put(album.put("NumOfPhoto", count).put("CoverPhotoPath", cover));
        }
        return Req.ok(new JSONObject()
                .put("CategoryList", data.getJSONArray("Categories"))
                .put("AlbumList", albums)
                .put("PhotoList", photos)
                .put("PhotoTypeList", new JSONObject().put("FavPhotoID", favourites).put("RecPhotoID", data.getJSONArray("Recommended"))));
    }

    /** Likes the photo, or takes the teacher's like back: LikeResult 1 liked, 0 not, with the new totals. */
    static JSONObject like(Req r) throws JSONException {
        JSONObject teacher = teacher(r);
        JSONObject photo = photo(r);
        if (teacher == null || photo == null) {
            return Req.error(teacher == null ? 401 : 404);
        }
        JSONArray by = photo.getJSONArray("FavouredBy");
        int at = favouredBy(photo, teacher.getString("UserLogin"));
        if (at >= 0) {
            by.remove(at);
        } else {
            by.put(teacher.getString("UserLogin"));
        }
        return Req.ok(new JSONObject().put("LikeResult", at >= 0 ? 0 : 1).put("PhotoInfo", totals(photo, new JSONObject())));
    }

    /** Counts one more view of the photo. */
    static JSONObject view(Req r) throws JSONException {
        JSONObject teacher = teacher(r);
        JSONObject photo = photo(r);
        if (teacher == null || photo == null) {
            return Req.error(teacher == null ? 401 : 404);
        }
        photo.put("Views", photo.getInt("Views") + 1);
        return Req.ok(totals(photo, new JSONObject()));
    }

    /** The photo of the call's PhotoID, or null. */
    static JSONObject photo(Req r) throws JSONException {
        JSONArray all = data(r).getJSONArray("Photos");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("PhotoID") == r.request.optInt("PhotoID", -1)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    static int favouredBy(JSONObject photo, String login) throws JSONException {
        JSONArray by = photo.getJSONArray("FavouredBy");
        for (int i = 0; i < by.length(); i++) {
            if (by.getString(i).equals(login)) {
                return i;
            }
        }
        return -1;
    }

    static JSONObject totals(JSONObject photo, JSONObject into) throws JSONException {
        return into.put("FavoriteTotal", photo.getJSONArray("FavouredBy").length())
                .put("CommentTotal", photo.getJSONArray("Comments").length())
                .put("ViewTotal", photo.getInt("Views"));
    }

    /**
     * The media file at this path of the school's address (an album cover, a photo, its original or
     * a video the data names there, not at an address of its own), or null. Photos are PNG images in
     * a colour of their PhotoID.
     */
    static byte[] file(SchoolServer s, String path) throws JSONException {
        JSONArray all = s.data.getJSONObject("photos").getJSONArray("Photos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            boolean here = !p.getString("FilePath").contains("://");
            if (here && (path.equals("/" + p.getString("FilePath")) || path.equals("/" + p.getString("OriginalFilePath")))) {
                return p.getString("Type").equals("Video") ? mp4(4) : png(p.getInt("PhotoID"));
            }
        }
        return null;
    }

    static byte[] png(int seed) {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((seed % 12) / 12f, 0.5f, 0.9f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * An MP4 file of this many seconds: one MPEG-4 Visual track, 64x48, a frame a second, the frames
     * blank (what the track's sample table and the file's boxes describe is real; the picture is not).
     */
    static byte[] mp4(int seconds) {
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isommp41".getBytes());
        byte[] moov = moov(seconds, 0);
        return concat(ftyp, moov(seconds, ftyp.length + moov.length + 8), box("mdat", new byte[seconds * 16]));
    }

    static byte[] moov(int seconds, int dataOffset) {
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] frame = new byte[16];
        byte[] esds = box("esds", ints(0), new byte[] {3, 25, 0, 1, 0, 4, 17, 0x20, 0x11, 0, 0, 0}, ints(0, 0),
                new byte[] {5, 2, 0, 0, 6, 1, 2});
        byte[] mp4v = box("mp4v", new byte[6], new byte[] {0, 1}, new byte[16], new byte[] {0, 64, 0, 48},
                ints(0x480000, 0x480000, 0), new byte[] {0, 1}, new byte[32], new byte[] {0, 24, -1, -1}, esds);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4v), box("stts", ints(0, 1, seconds, 1000)),
                box("stsc", ints(0, 1, 1, seconds, 1)), box("stsz", ints(0, frame.length, seconds)),
                box("stco", ints(0, 1, dataOffset)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, seconds * 1000, 0x55c40000)),
                box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), new byte[1]), minf);
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, seconds * 1000, 0, 0, 0, 0), matrix, ints(64 << 16, 48 << 16));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, seconds * 1000, 0x10000), new byte[] {1, 0, 0, 0}, ints(0, 0),
                matrix, new byte[24], ints(2));
        return box("moov", mvhd, box("trak", tkhd, mdia));
    }

    static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return concat(ints(body.length + 8), type.getBytes(), body);
    }

    static byte[] ints(int... values) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(values.length * 4);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
