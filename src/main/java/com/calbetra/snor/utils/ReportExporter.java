/*
 * Saves screen captures and per-user HTML result tables under SnorFiles/Results on external
 * storage. captureView hides chosen views, grabs a view's drawing cache and shows them again.
 * saveScreenshot writes that bitmap to a timestamped file from createImageFile, while
 * saveBitmapToGallery passes a bitmap to MediaStore. writeResultsHtml picks a free name, fills
 * three static row strings from the lists and writes one table.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calbetra.snor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReportExporter {

	private static final Calendar calendar = Calendar.getInstance();
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy.MM.dd");
	/**
	 * Computed once when the class loads, so every report made in the same process carries that
	 * day's date, even after midnight.
	 */
	private static final String dateStamp = dateFormat.format(calendar
			.getTime());
	/**
	 * Shared by all calls; writeResultsHtml resets all three rows first, or cells from an earlier
	 * report would pile onto the next one.
	 */
	private static String barsRow = "<tr> <th>Info Collums</th>";
	private static String movieRow = "<tr> <th>Info Movie</th>";
	private static String testRow = "<tr> <th>Test</th>";

	public static Bitmap captureView(View view, View[] gone) {
		// Hide the given views while the bitmap is captured
		for (View g : gone) {
			g.setVisibility(View.GONE);
		}

		view.setDrawingCacheEnabled(true);
		// The copy is made while the cache is still enabled, because disabling it on the next line
		// discards the cache.
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);

		for (View g : gone) {
			// Each hidden view is set back to VISIBLE, whatever its visibility was before the
			// capture.
			g.setVisibility(View.VISIBLE);
		}

		return bitmap;
	}

	public static Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		// The title comes from buildImageName: SF_ plus a timestamp down to the second.
		String bitmapPath = MediaStore.Images.Media.insertImage(
				context.getContentResolver(), bitmap, buildImageName(), null);
		// insertImage gives null when the picture could not be stored.
		return bitmapPath == null ? null : Uri.parse(bitmapPath);
	}

	private static File createImageFile() {
		File imageFile = null;
		File imagesFolder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "SnorFiles/Results");
		if (!imagesFolder.exists())
			if (!imagesFolder.mkdirs())
				return null;

		// Two calls in the same second give the same name, and the later write replaces the
		// earlier file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "SF_" + timeStamp + ".jpg";
		imageFile = new File(imagesFolder.getPath() + File.separator
				+ imageFileName);
		return imageFile;
	}

	public static String writeResultsHtml(Context context, int session,
			int curUser, ArrayList<Integer> dataSessionFull,
			ArrayList<Integer> dataSessionMb, ArrayList<Integer> dataColumnsFull,
			ArrayList<Integer> dataColumnsMb, ArrayList<Integer> dataTstMovieMb) {
		barsRow = "<tr> <th>Info Collums</th>";
		movieRow = "<tr> <th>Info Movie</th>";
		testRow = "<tr> <th>Test</th>";

		File imagesFolder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "SnorFiles/Results");
		if (!imagesFolder.exists()) {
			if (!imagesFolder.mkdirs()) {
				return null;
			}
		}

		String imageFileName = "SF_" + dateStamp + "." + curUser + "_Sess_"
				+ session + "_(Full).html";
		File file = null;
		Boolean existflag = true;
		int i = 0;
		// Find a file name that is not taken yet by numbering duplicates
		while (existflag) {
			file = new File(imagesFolder.getPath() + "/" + imageFileName);
			existflag = file.exists();
			// Trace: if the base name is taken, the first pass only moves i from 0 to 1 and checks
			// the same name again. The next pass turns _(Full). into _(Full)(1)., and later passes
			// bump (1) to (2) and so on. With the base name and (1) both taken, the report becomes
			// ..._(Full)(2).html.
			if (existflag) {
				if (i == 1)
					imageFileName = imageFileName.replace("_(Full).",
							"_(Full)(" + i + ").");
				else if (i > 1) {
					imageFileName = imageFileName.replace("_(Full)("
							+ Integer.toString(i - 1) + ")", "_(Full)("
							+ Integer.toString(i) + ")");
				}
				i++;
			} else {
				break;
			}
		}

		// dataSessionMb must be at least as long as dataSessionFull, or get(p) throws
		// IndexOutOfBoundsException. Negatives show as 0, so a full value of -5 with 12 mb gives
		// the cell "0% / 12mb".
		for (int p = 0; p < dataSessionFull.size();) {
			int dts, dsf;
			dts = dataSessionMb.get(p).intValue();
			dsf = dataSessionFull.get(p).intValue();
			if (dts < 0)
				dts = 0;
			if (dsf < 0)
				dsf = 0;
			movieRow = movieRow + "<td>" + dsf + "% / " + dts + "mb</td>";

			p++;
		}

		// The same length rule applies here: dataColumnsMb must be at least as long as
		// dataColumnsFull.
		for (int p = 0; p < dataColumnsFull.size();) {
			int dts, dsf;
			dts = dataColumnsMb.get(p).intValue();
			dsf = dataColumnsFull.get(p).intValue();
			if (dts < 0)
				dts = 0;
			if (dsf < 0)
				dsf = 0;
			barsRow = barsRow + "<td>" + dsf + "% / " + dts + "mb</td>";

			p++;
		}

		for (int p = 0; p < dataTstMovieMb.size();) {
			int dts;
			dts = dataTstMovieMb.get(p).intValue();
			if (dts < 0)
				dts = 0;
			testRow = testRow + "<td>" + dts + "mb</td>";

			p++;
		}

		// The header always lists sessions 1 to 20, while each data row has one cell per list
		// entry. Longer lists therefore run past the header, and shorter ones leave it partly
		// empty.
		String result = "<TABLE border='1' summary='table'> <CAPTION><EM>Results User "
				+ curUser
				+ ", "
				+ dateStamp
				+ "</EM></CAPTION>"
				+ "<tr> <th>Sessions</th>"
				+ "<td>1</td><td>2</td><td>3</td><td>4</td><td>5</td>"
				+ "<td>6</td><td>7</td><td>8</td><td>9</td><td>10</td>"
				+ "<td>11</td><td>12</td><td>13</td><td>14</td><td>15</td>"
				+ "<td>16</td><td>17</td><td>18</td><td>19</td><td>20</td>"
				+ "</tr>" + movieRow + "</tr>" + barsRow + "</tr>"
				+ testRow + "</tr>" + "</TABLE>";

		Log.d("Esfer0", result);

		try {
			Log.d("Esfer0", "file " + file);
			FileOutputStream out = new FileOutputStream(file);
			// getBytes() encodes the text with the platform default charset.
			out.write(result.getBytes());
			out.flush();
			out.close();
			// Returns the bare file name, not the path; null means the folder or the write failed.
			return imageFileName;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveScreenshot(Context context, View view, View[] gone) {
		Bitmap bitmap;
		bitmap = captureView(view, gone);
		if (bitmap == null) {
			Toast.makeText(context, context.getString(R.string.image_not_saved_msg),
					Toast.LENGTH_SHORT).show();
		} else {
			File imageFile = ReportExporter.createImageFile();
			// When no file can be made, nothing is written and no toast is shown.
			if (imageFile != null) {
				try {
					OutputStream outFile = new FileOutputStream(imageFile);
					// The bitmap is written as PNG, for which the quality argument 100 has no
					// effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outFile);
					outFile.flush();
					outFile.close();
					Toast.makeText(context,
							context.getString(R.string.image_saved_msg),
							Toast.LENGTH_SHORT).show();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(context,
							context.getString(R.string.image_not_saved_msg),
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	private static String buildImageName() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		return "SF_" + timeStamp;
	}

}
