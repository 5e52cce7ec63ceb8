/*
 * Shows a fixed list of three locale codes as a single-choice list and applies the chosen one. The
 * nested adapter keeps the selection in its selectedData field, which the fragment seeds from
 * GlobalData and reads when OK is pressed. OK splits the code into language and country, stores
 * them in GlobalData, persists them through EsyLocaleHelper and offers a reboot. A self-reposting
 * runnable refreshes the activity title every GlobalData.refreshInterval until onDestroy removes
 * it.
 */
package com.synonix.capanalyzer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synonix.capanalyzer.data.GlobalData;
import com.synonix.lib.EsyLocaleHelper;
import com.synonix.lib.EsyUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentLanguage extends Fragment
{

    /**
     * The handler and refreshRunnable form a loop: refresh posts the runnable, and the runnable
     * calls refresh again.
     */
    private Handler handler=new Handler();
    private Runnable refreshRunnable=new Runnable()
    {
        public void run()
        {
            refresh();
        }
    };

    /**
     * The adapter renders one row per locale code and owns the current selection, which the row
     * click handlers toggle.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
    {
        /**
         * Holds a code in the "language_country" form of the list entries; null means nothing is
         * selected, and OK then does nothing.
         */
        public String selectedData=null;
        public List<String> list;

        public RecyclerViewAdapter(List<String> list)
        {
            this.list=list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language,parent,false);
            ViewHolder viewHolder=new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            //获取当前行的数据
            final String data=list.get(position);

            //更新itemview中的控件状态
            holder.textViewLanguage.setText(getString(GlobalData.language2ResMap.get(data)));
            // Only the row whose code equals selectedData shows its background; INVISIBLE rather
            // than GONE keeps every row the same size.
            holder.imageViewBg.setVisibility((selectedData != null && selectedData.equals(data)) ? View.VISIBLE : View.INVISIBLE);

            //设置事件处理程序
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the selected row clears the selection, and tapping any other row
                    // moves it there, so at most one row is selected.
                    if (selectedData != null && selectedData.equals(data))
                    {
                        selectedData=null;
                    }
                    else
                    {
                        selectedData=data;
                    }
                    // Every row is rebound, so the highlight leaves the previous row as well as
                    // appearing on the new one.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return list.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            ImageView imageViewBg;
            TextView textViewLanguage;

            ViewHolder(View itemView)
            {
                super(itemView);
                imageViewBg=(ImageView) itemView.findViewById(R.id.imageViewBg);
                textViewLanguage=(TextView) itemView.findViewById(R.id.textViewLanguage);
            }
        }
    }

    private RecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view=inflater.inflate(R.layout.fragment_language,container,false);

        // Each entry must contain exactly one underscore, because the OK handler splits on it and
        // reads two parts.
        final ArrayList<String> languageList=new ArrayList<String>();
        languageList.add("en_US");
        languageList.add("zh_CN");
        languageList.add("vi_VN");

        RecyclerView recyclerView=(RecyclerView) view.findViewById(R.id.recyclerViewLanguage);
        LinearLayoutManager layoutManager=new LinearLayoutManager(EsyUtils.app,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        adapter=new RecyclerViewAdapter(languageList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // If the stored locale is not one of the three codes, no row is highlighted, but OK would
        // still apply it unchanged.
        adapter.selectedData=GlobalData.language+"_"+GlobalData.country;
        adapter.notifyDataSetChanged();

        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (adapter.selectedData == null)
                {
                    return;
                }

                // For example "zh_CN" gives params {"zh", "CN"}.
                final String[] params=adapter.selectedData.split("_");
                GlobalData.language=params[0];
                GlobalData.country=params[1];
                // The new locale is stored and persisted before the prompt, so it is kept even if
                // the user cancels the reboot.
                EsyLocaleHelper.persist(EsyUtils.app,GlobalData.language,GlobalData.country);

                MessageBox.show(EsyUtils.app.getResources().getString(R.string.language_change_prompt),MessageBox.MODE_OKCANEL,new MessageBox.OnResultListener()
                {
                    @Override
                    public void onResult(View v,int result)
                    {
                        if (result == MessageBox.RESULT_OK)
                        {
                            DialogWaiting.show();
                            // The waiting dialog is shown first so it is on screen while the
                            // reboot runs.
                            EsyUtils.reboot();
                        }
                    }
                });
            }
        });

        refresh();

        return view;
    }

    /**
     * Removing the pending runnable first keeps at most one queued, even when refresh is called
     * from outside the loop.
     */
    public void refresh()
    {
        handler.removeCallbacks(refreshRunnable);
        refreshTitle();
        handler.postDelayed(refreshRunnable,GlobalData.refreshInterval);
    }

    public void refreshTitle()
    {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.language));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the title loop so it no longer runs after the fragment is destroyed.
        handler.removeCallbacks(refreshRunnable);
    }
}
