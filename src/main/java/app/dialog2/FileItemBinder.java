/*
 * Fills a file list row from a path. The title is hidden, the subtitle shows the absolute path,
 * and the icon is a folder, archive or text image, chosen first by isDirectory and then by
 * FileTypes.isArchive on the name.
 */
package app.dialog2;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.files.FileTypes;

import com.syrolix.classicboypro.R;

import java.io.File;

public class FileItemBinder implements ItemViewBinder<String>
{
	@Override
	public void bind(String data, int position, TextView mainText, TextView subText,
		ImageView imageView)
	{
		// A null or empty path leaves the row untouched, so a recycled row keeps its previous
		// content.
		if (!TextUtils.isEmpty(data))
		{
			File file = new File(data);
			mainText.setVisibility(View.GONE);
			subText.setText(file.getAbsolutePath());

			if (file.isDirectory())
			{
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ic_folder);
			} else if (FileTypes.isArchive(file.getName()))
			{
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ic_file_zip);
			} else
			{
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.ic_file_txt);
			}
		}

	}
}
