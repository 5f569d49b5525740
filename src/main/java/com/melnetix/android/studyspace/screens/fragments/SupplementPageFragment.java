/*
 * Shows the supplements whose category id matches the page's type, and lets the user open,
 * download or cancel each one from a popup menu. newInstance hands in the full list and the type.
 * onActivityCreated and updateList filter them into filteredSupplements, which the adapter wraps
 * and so shares. Downloads run in SupplementsDownloadService, started by intents that carry an add
 * or remove action. Progress comes back as broadcasts on SUPPLEMENT_DOWNLOAD_ACTION, caught by a
 * receiver that lives from onCreate to onDestroy. The receiver marks matching items as downloading
 * or not, and stores a finished file's path through DatabaseHelper so the menu can later offer to
 * open it.
 */
package com.melnetix.android.studyspace.screens.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.database.DatabaseHelper;
import com.melnetix.android.studyspace.objects.Supplement;
import com.melnetix.android.studyspace.services.SupplementsDownloadService;
import com.melnetix.android.studyspace.widgets.adapters.SupplementsAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Study supplements for main page. Lists files for study
 */

public class SupplementPageFragment extends Fragment {

    /**
     * Serves two roles: the intent action of the progress broadcasts the receiver listens for, and
     * the extra key whose value, DOWNLOAD_ACTION_ADD or DOWNLOAD_ACTION_REMOVE, tells the service
     * what to do.
     */
    public static final String SUPPLEMENT_DOWNLOAD_ACTION = "com.melnetix.android.studyspace.screens.fragments.DOWNLOAD";
    public static final String DOWNLOAD_ACTION_ADD = "add_file";
    public static final String DOWNLOAD_ACTION_REMOVE = "remove_file";
    public static final String FILE_NAME = "file_name";
    public static final String FILE_URL = "file_url";
    /**
     * Extra key for the supplement id, used both in service requests and in the broadcasts read
     * back by the receiver, where a missing id yields -1.
     */
    public static final String FILE_ID = "file_id";

    /**
     * Category id a supplement must have to be listed on this page.
     */
    private int type;
    private ListView listView;
    private SupplementsAdapter adapter;
    /**
     * Full list as handed to newInstance, kept by reference, so a later updateList re-filters
     * whatever that list then holds.
     */
    private List<Supplement> supplements;
    /**
     * The same list object the adapter wraps; it is cleared and refilled in place, never replaced,
     * so notifyDataSetChanged is enough to show new contents.
     */
    private List<Supplement> filteredSupplements = new ArrayList<>();
    private DatabaseHelper dbHelper;
    private BroadcastReceiver downloadReceiver;

    /**
     * Stores the list and category straight in the fields; nothing is put in the arguments Bundle.
     */
    public static SupplementPageFragment newInstance(List<Supplement> items, int matType) {
        SupplementPageFragment f = new SupplementPageFragment();
        f.supplements = items;
        f.type = matType;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DatabaseHelper.getInstance(getActivity());
        // Registered here rather than with the view, so broadcasts keep arriving while the view is
        // torn down and rebuilt; onDestroy removes it.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_supplemet_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.supplements_list_view);
        // A view made again (back from the back stack) shows the adapter the page keeps.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        // A tap opens the popup menu for the supplement at that position, anchored to the tapped
        // row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Supplement item = (Supplement) adapter.getItem(position);
                showSupplementMenu(item, view);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Register broadcast receiver for display progress of download. A download started from
     * another page goes on.
     */
    private void registerReceiver() {
        // The null check keeps a repeated call from registering a second receiver.
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // State, path and name are read under literal keys; FILE_ID is the only key
                    // shared as a constant with the requests.
                    String state = intent.getStringExtra("state_key");
                    String fullPath = intent.getStringExtra("path");
                    String fileName = intent.getStringExtra("file_name");
                    int fileId = intent.getIntExtra(FILE_ID, -1);

                    // Missing or unrecognised states fall through and change nothing.
                    if (state != null && !TextUtils.isEmpty(state)) {
                        switch (state) {
                            case "download_started":
                                changeSuppState(fileId, true);
                                break;
                            case "download_finished":
                                // The path is set before the flag is cleared, so the adapter
                                // refresh inside changeSuppState already shows the item with its
                                // new local path.
                                updateSuppInDb(fileId, fullPath);
                                changeSuppState(fileId, false);
                                break;
                            case "download_canceled":
                                // A cancel only clears the flag; the toast appears only when the
                                // broadcast named the file.
                                changeSuppState(fileId, false);
                                if(!TextUtils.isEmpty(fileName)) {
                                    Toast.makeText(getActivity(), getString(R.string.download_error) + " " + fileName, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter(SUPPLEMENT_DOWNLOAD_ACTION);
            getActivity().registerReceiver(downloadReceiver, intentFilter);
        }
    }

    /**
     * Update path of downloaded file in database. Path using for open files
     * @param fileId unique id of file
     * @param fullPath local path of file
     */
    private void updateSuppInDb(int fileId, String fullPath) {
        // Only items on this page are searched, so a finished download whose id is not among them
        // updates neither an item nor the database here.
        for (Supplement supplement : filteredSupplements) {
            if (supplement.getId() == fileId) {
                supplement.setFileLocalPath(fullPath);
                // The log line is written only when the database reports success; the in-memory
                // item keeps the new path either way.
                if (dbHelper.updateSupplementPath(supplement.getId(), supplement.getFileLocalPath())) {
                    Log.d("Download", "File " + supplement.getFileName() + " - save into db");
                }
                break;
            }
        }
    }

    /**
     * Change state of file. If download was cancelled state set off downloading.
     * @param fileId unique id of file
     * @param isDownloading is file downloading now
     */
    private void changeSuppState(int fileId, boolean isDownloading) {
        // The first item with a matching id is updated and the loop stops; an unknown id,
        // including -1, changes nothing and triggers no refresh.
        for (Supplement supplement : filteredSupplements) {
            if (supplement.getId() == fileId) {
                supplement.setDownloadingNow(isDownloading);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void unregisterReceiver() {
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Display popup menu as setting for files
     * @param item click on item
     * @param view clicked view
     */
    private void showSupplementMenu(final Supplement item, View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.supplements_menu);
        MenuItem downloadItem = popup.getMenu().findItem(R.id.open_or_download);
        final boolean fileExists;
        File file = new File(item.getFileLocalPath());
        // A file counts as present only if the stored local path exists and is readable; otherwise
        // the menu offers cancel while downloading, or download.
        fileExists = file.exists() && file.canRead();
        if (fileExists) {
            downloadItem.setTitle(getString(R.string.supplement_file_open));
        } else if (item.isDownloadingNow()) {
            downloadItem.setTitle(getString(R.string.btn_cancel));
        } else {
            downloadItem.setTitle(getString(R.string.supplement_file_download));
        }
        popup.show();
        // fileExists is fixed when the menu opens, while isDownloadingNow is read again at click
        // time, so a broadcast arriving in between decides whether cancel or download runs.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (fileExists) {
                    openFile(item);
                } else if(item.isDownloadingNow()) {
                    cancelDownload(item.getId());
                } else {
                    downloadFile(item);
                }
                return true;
            }
        });
    }

    /**
     * Send message to canceling downloading
     * @param fileId unique id of file
     */
    private void cancelDownload(int fileId) {
        Intent intent = new Intent(getActivity(), SupplementsDownloadService.class);
        // The remove request names the file by id alone.
        intent.putExtra(SUPPLEMENT_DOWNLOAD_ACTION, DOWNLOAD_ACTION_REMOVE);
        intent.putExtra(FILE_ID, fileId);
        getActivity().startService(intent);
    }

    /**
     * Start service for downloading file
     * @param item file for download
     */
    private void downloadFile(Supplement item) {
        Intent intent = new Intent(getActivity(), SupplementsDownloadService.class);
        intent.putExtra(SUPPLEMENT_DOWNLOAD_ACTION, DOWNLOAD_ACTION_ADD);
        intent.putExtra(FILE_NAME, item.getFileName());
        intent.putExtra(FILE_ID, item.getId());
        intent.putExtra(FILE_URL, item.getFileUrl());
        // The book id goes under a literal key, unlike the other extras.
        intent.putExtra("book_id_key", item.getBookId());
        getActivity().startService(intent);
    }

    /**
     * Open local file in other application considering it type
     * @param item opening file
     */
    private void openFile(Supplement item) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        File file = new File(item.getFileLocalPath());
        // Readability is checked again because the file can change between building the menu and
        // the tap; if it is unreadable, nothing happens.
        if (file.canRead()) {
            // The MIME type comes from the supplement, and the chooser lets the user pick the
            // viewing app each time.
            intent.setDataAndType(Uri.fromFile(file), item.getFileContentType());
            startActivity(Intent.createChooser(intent, getString(R.string.open_file_with)));
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here, after onViewCreated, because filterSupplements needs listView to exist.
        filterSupplements();
        updateUI();
    }

    private void filterSupplements() {
        // Rebuilds the page list in place; for example, with type 2 and items in categories 1, 2
        // and 2, two items are kept and the list is shown, and with none in category 2 the list
        // view is hidden.
        filteredSupplements.clear();
        for (Supplement item : supplements) {
            if (item.getCategoryId() == type) {
                filteredSupplements.add(item);
            }
        }
        listView.setVisibility(filteredSupplements.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Entry point for the owner to re-filter after the shared list changes; it needs the view,
     * since filterSupplements touches listView.
     */
    public void updateList() {
        filterSupplements();
        updateUI();
    }

    private void updateUI() {
        // The adapter is built once and kept for the fragment's life; later calls only notify it,
        // which works because it wraps filteredSupplements itself.
        if (adapter == null) {
            adapter = new SupplementsAdapter(getActivity(), filteredSupplements);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
}
