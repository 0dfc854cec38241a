/*
 * Shows a teacher's photos in a four-column sectioned grid and opens the viewer when a photo is
 * tapped. onCreate reads the account, teacher and album ids from the arguments and looks up the
 * school. onCreateView builds the grid, and onViewCreated calls refresh, which fills mediaList and
 * allPhotosList from the local database and rebuilds the adapter sections. With no album given, it
 * shows a favorites section, when the school type and flag allow it, followed by an all-photos
 * section. Otherwise it shows one section for the given album.
 */
package app.zenvetia.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.queue.VolleyManager;
import app.database.AccountDao;
import app.database.AlbumPhotoDatabase;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.model.Album;
import app.model.Course;
import app.model.Photo;
import app.model.School;

import app.util.FileUtils;

import com.android.volley.toolbox.ImageLoader;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.zenvetia2.DC2AlbumActivity;
import com.ralravik.eclassteacher.zenvetia2.DC2ViewPhotoActivity;
import com.ralravik.eclassteacher.zenvetia2.NoPhotoView;
import com.ralravik.eclassteacher.includes.MyApplication;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 相片格線頁（PhotoGridFragment）
 * ---------------------------------------------------------
 * - 使用 RecyclerView 顯示相片格線（含最愛相簿、全部照片）
 * - 將資料交由 {@link b_2}(Adapter) + {@link MediaListAdapter} 渲染
 * - 當列表為空時顯示 {@link NoPhotoView}
 * - 點擊單張相片後，透過 Intent 啟動 {@link DC2ViewPhotoActivity} 檢視
 *
 */
public class PhotoGridFragment extends Fragment implements MediaListAdapter.ItemClickListener
{
    // ===== View refs =====
    public RecyclerView recyclerView;
    /**
     * Made visible by refresh only when both photo lists are empty.
     */
    public NoPhotoView noPhotoView;

    public MyApplication app;

    // ===== Data & collaborators =====
    public School    teacherInfo;
    public AlbumPhotoDatabase      database;
    public AccountDao    accountDao;
    public TeacherDao    teacherDao;

    /**
     * Built in onCreateView with a span lookup that reads the adapter's view types.
     */
    public GridLayoutManager layoutManager;

    // ===== Media holders =====
    public ImageLoader imageLoader; // 直接使用的圖片載入器
    public ArrayList<Photo> mediaList;      // 最愛相簿的照片清單
    public ArrayList<Photo> allPhotosList;  // 全部照片／指定相簿的照片清單

    // ===== UI state =====
    public SectionedRecyclerViewAdapter adapter; // RecyclerView.Adapter（含 Section Header 支援）
    public String favoritesTitle;
    public String allPhotosTitle;

    // ===== Arguments =====
    public int accountId;
    /**
     * Used as the AppTeacherID for the flag lookup and for the teacher-keyed album and photo
     * queries in refresh.
     */
    public int teacherId;
    /**
     * -1 selects the favorites plus all-photos view in refresh.
     */
    public int appAlbumId; // AppAlbumID
    /**
     * -1 makes refresh read the album row by appAlbumId instead of looking it up by server id.
     */
    public int albumId;    // AlbumID

    /**
     * 重新整理相片來源
     * -----------------------------------------------------------------
     * - 若 appAlbumId == -1：顯示「最愛相簿」+「全部照片」兩個來源
     * - 否則：顯示單一指定相簿
     * - 當 teacherInfo.schoolType 為 "K" 且未開啟 ZenveTiaEnable 旗標時，
     *   不顯示「最愛」區段，也不顯示分類名稱
     */
    public void refresh()
    {

        CustFlagStore sql = new CustFlagStore(app);
        String flagValue;

        boolean isTypeK = this.teacherInfo.schoolType.equals("K");
        flagValue = sql.findUrl(teacherId, "ZenveTiaEnable");
        // A missing flag (null) counts as off.
        boolean channelsEnabled = flagValue != null && flagValue.equals("1");

        if(this.appAlbumId == -1)
        {
            if(!isTypeK || channelsEnabled)
            {
                // 取得「最愛」相簿
                Album favoritesAlbum = this.database.getFavoriteAlbum(teacherId);
                // 載入最愛相簿中的照片
                this.mediaList.clear();
                ArrayList<Photo> favoritePhotos = this.database.getPhotosByAlbum(favoritesAlbum.appAlbumId);
                this.mediaList.addAll(favoritePhotos);
                // 在 Adapter 清除舊 Section
                this.adapter.removeAllSections();
                // An empty favorites album adds no section, so only the all-photos section
                // appears.
                if(!this.mediaList.isEmpty())
                {
                    // 新增「最愛」Section（標題＋格線）
                    MediaListAdapter favoritesSection = new MediaListAdapter(R.layout.dc2_photo_grid_section_header, R.layout.dc2_photo_grid_item, this.mediaList, this.teacherInfo.intranetUrl, this.imageLoader, this.favoritesTitle, this.app);
                    favoritesSection.listener = this; // Section 內點擊委派給本 Fragment
                    this.adapter.addSection(this.favoritesTitle, favoritesSection);
                }
            }

            // 取得「全部照片」（排除特殊相簿）
            ArrayList<Photo> allPhotos = this.database.getPhotosExcludingSpecialAlbums(teacherId);
            this.allPhotosList.clear();
            this.allPhotosList.addAll(allPhotos);
            // 新增「全部照片」Section
            MediaListAdapter allPhotosSection = new MediaListAdapter(R.layout.dc2_photo_grid_section_header, R.layout.dc2_photo_grid_item, this.allPhotosList, this.teacherInfo.intranetUrl, this.imageLoader, this.allPhotosTitle, this.app);
            allPhotosSection.listener = this;
            // Added after the favorites section, so it is shown below it.
            this.adapter.addSection(this.allPhotosTitle, allPhotosSection);
        }
        else
        {
            Album album;
            // A known server AlbumID is looked up with findAlbum; otherwise the row is read
            // directly from dc2_album by its local id.
            if(this.albumId != -1)
            {
                album = this.database.findAlbum(teacherId, this.albumId);
            }
            else
            {
                // 以 AppAlbumID 直接查詢 dc2_album
                AlbumPhotoDatabase albumDb = this.database;
                albumDb.openDatabase(albumDb.encryptionKey);
                // DateInput is parsed with this pattern, and an unparsable value leaves the
                // album's date null.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // AppAlbumID is concatenated into the selection; if several rows match, the album
                // built from the last row is kept.
                Cursor cursor = albumDb.database.query("dc2_album", null, "AppAlbumID = " + this.appAlbumId, null, null, null, null);
                if(cursor.moveToFirst())
                {
                    do
                    {
                        int rowAppAlbumId = cursor.getInt(cursor.getColumnIndex("AppAlbumID"));
                        int rowAlbumId = cursor.getInt(cursor.getColumnIndex("AlbumID"));
                        String coverPhotoPath = cursor.getString(cursor.getColumnIndex("CoverPhotoPath"));
                        String dateInputText = cursor.getString(cursor.getColumnIndex("DateInput"));
                        Date dateInput;
                        try
                        {
                            dateInput = format.parse(dateInputText);
                        }
                        catch(ParseException e)
                        {
                            e.printStackTrace();
                            dateInput = null;
                        }

                        // These flags are stored as integers, and only 1 reads as true.
                        boolean isFavoriteAlbum = cursor.getInt(cursor.getColumnIndex("IsFavoriteAlbum")) == 1;
                        boolean isRecommendedAlbum = cursor.getInt(cursor.getColumnIndex("IsRecommendedAlbum")) == 1;
                        boolean isUserReadable = cursor.getInt(cursor.getColumnIndex("IsUserReadable")) == 1;
                        int orderIndex = cursor.getInt(cursor.getColumnIndex("OrderIndex"));
                        String title = cursor.getString(cursor.getColumnIndex("Title"));
                        int appCategoryId = cursor.getInt(cursor.getColumnIndex("AppCategoryID"));
                        int appTeacherId = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
                        album = new Album(rowAppAlbumId, rowAlbumId, coverPhotoPath, dateInput, isFavoriteAlbum, isRecommendedAlbum, isUserReadable, orderIndex, title, appCategoryId, appTeacherId);
                    } while(cursor.moveToNext());
                }
                else
                {
                    // With no matching row, album stays null, and the category and title below are
                    // then left empty.
                    album = null;
                }

                // The cursor is closed before releaseDatabase because it reads from that open
                // database.
                cursor.close();
                albumDb.releaseDatabase();
            }

            // 以分類取得顯示用名稱（"K" 且未啟用旗標時不顯示）
            Course category = album == null ? null : this.database.getCategory(album.appCategoryId);
            String categoryName;
            // && binds tighter than ||, so the label is blank when categories are off or when no
            // category was found.
            if(isTypeK && !channelsEnabled || category == null)
            {
                categoryName = "";
            }
            else
            {
                FileUtils.getLanguage();
                // The category's description, not its name, becomes the shown label.
                categoryName = category.description;
            }

            // Example: category "Art" and album "Spring" give "Art > Spring:"; without a category
            // the title is "Spring:", and with no album at all it is just ":".
            String sectionTitle = (categoryName.equals("") ? "" : categoryName + " > ") + (album == null ? "" : album.title) + ":";

            // 讀取該相簿內所有照片
            ArrayList<Photo> albumPhotos = this.database.getPhotosByAlbum(this.appAlbumId);
            this.allPhotosList.clear();
            this.allPhotosList.addAll(albumPhotos);
            // 重設 Adapter Sections（只保留單一相簿）
            this.adapter.removeAllSections();
            MediaListAdapter albumSection = new MediaListAdapter(R.layout.dc2_photo_grid_section_header, R.layout.dc2_photo_grid_item, this.allPhotosList, this.teacherInfo.intranetUrl, this.imageLoader, sectionTitle, this.app);
            albumSection.listener = this;
            this.adapter.addSection(sectionTitle, albumSection);
        }

        // 通知 Adapter 資料變更 → 重新渲染整個清單
        this.adapter.notifyDataSetChanged();
        // 依總數量決定要顯示格線或缺省圖

        int size = allPhotosList.size() + mediaList.size();
        if(size > 0)
        {
            // INVISIBLE hides the placeholder but keeps its layout space.
            this.noPhotoView.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.noPhotoView.setVisibility(View.VISIBLE);
        }
    }

    // ==========================================================
    // 生命週期：與 Activity 協作的回呼
    // ==========================================================

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 1 matches openPhotoViewer, and result code 1 is what PhotoFavoriteCallback
        // sets on the viewing activity.
        if(requestCode == 1 && resultCode == 1)
        {
            Fragment parent = this.getParentFragment();
            // Inside DigitalChannelFragment the tab adapter is told its data changed; inside
            // DC2AlbumActivity the result is passed up to that activity's caller instead.
            if(parent instanceof DigitalChannelFragment)
            {
                ((DigitalChannelFragment)parent).tabAdapter.notifyDataSetChanged();
            }
            else if(this.getActivity() instanceof DC2AlbumActivity)
            {
                this.getActivity().setResult(1);
            }
        }
    }

    /**
     * onCreate：初始化全域單例、DAO 與 Arguments
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 全域單例與 DAO
        app = (MyApplication)this.getActivity().getApplicationContext();
        accountDao = new AccountDao(getActivity());
        teacherDao = new TeacherDao(getActivity());
        database = new AlbumPhotoDatabase(getActivity());

        // 解析 Arguments：要顯示的來源（單相簿 / 最愛相簿）
        Bundle arguments = getArguments();
        // Without arguments every id stays 0, so appAlbumId and albumId are not -1 and refresh
        // takes the single-album path through findAlbum.
        if(arguments != null)
        {
            accountId = arguments.getInt("AppAccountID");
            teacherId = arguments.getInt("AppTeacherID");
            arguments.getInt("PageStatus",-1);
            appAlbumId = arguments.getInt("AppAlbumID", -1);
            albumId = arguments.getInt("AlbumID", -1);
        }

        // 取得老師／學校資訊
        String schoolCode = accountDao.getAccount(accountId).endDate;
        teacherInfo = accountDao.getSchoolByCode(schoolCode);
        teacherDao.getTeacherById(teacherId);

        // 初始化資料容器與 UI 狀態
        mediaList        = new ArrayList<>();
        allPhotosList    = new ArrayList<>();
        // The shared Volley image loader is handed to every section adapter built in refresh.
        imageLoader      = VolleyManager.getInstance(getActivity().getApplicationContext()).imageLoader;
        // Both titles end with a colon and also serve as the section tags in the adapter.
        favoritesTitle   = this.getString(R.string.favorites) + ":";
        allPhotosTitle   = this.getString(R.string.all_photos) + ":";
        // Created here so that onCreateView can attach it and refresh can fill it.
        adapter          = new SectionedRecyclerViewAdapter();
    }

    /**
     * 點擊相片後，開啟檢視頁
     * ----------------------------------------------------------
     * 將帳號、老師、起始相片與相簿 ID 一併帶給檢視頁
     */
    public void openPhotoViewer(Photo photo)
    {
        Intent intent = new Intent(this.getActivity(),DC2ViewPhotoActivity.class);
        Bundle data   = new Bundle();

        data.putInt("AppAccountID", this.accountId);
        data.putInt("AppTeacherID", this.teacherId);
        data.putInt("InitialPhotoID", photo.photoId);
        data.putInt("AppAlbumID", this.appAlbumId);
        data.putInt("AlbumID", this.albumId);

        intent.putExtras(data);
        // Request code 1 is the value onActivityResult matches when the viewer returns.
        this.startActivityForResult(intent, 1, null);
    }

    // ==========================================================
    // View 初始化與渲染
    // ==========================================================

    /**
     * onCreateView：載入版型、初始化 RecyclerView 與格線配置
     */
    @Override public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    )
    {
        View view = inflater.inflate(R.layout.fragment_dc2_recycler_view, container, false);

        // 綁定視圖元件
        recyclerView = view.findViewById(R.id.recycler_view);
        noPhotoView = view.findViewById(R.id.no_photo_view);

        // 為提升效能，宣告 RecyclerView 為固定大小
        recyclerView.setHasFixedSize(true);

        // 使用 GridLayoutManager（每列 4 欄）
        layoutManager = new GridLayoutManager(getActivity(), 4);

        // view type 除以 5 餘 0 或 1 的項目佔滿整列（4 欄），其餘佔 1 欄
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override public int getSpanSize(int position)
            {
                // Example: view types 5 and 6 (remainders 0 and 1) fill all four columns, while
                // view type 7 takes a single column.
                if(adapter.getItemViewType(position) % 5 != 0 && adapter.getItemViewType(position) % 5 != 1)
                {
                    return 1;
                }
                return 4;
            }
        });

        // 套用 LayoutManager 與 Adapter
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // 初始隱藏「無照片」圖示，待資料計算後再顯示
        noPhotoView.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * onViewCreated：初次載入資料
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs after onCreateView, so the adapter is attached and noPhotoView exists when refresh
        // sets its visibility.
        this.refresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Only forwards to the base class; a visibility change does not trigger refresh.
        super.setUserVisibleHint(isVisibleToUser);
    }
}
