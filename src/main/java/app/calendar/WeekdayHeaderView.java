/*
 * Draws one weekday name centered in a cell of a calendar header row. The text comes from
 * WeekdayNames.weekdays through selectedIndex, so setData must be given a Sunday-first index from
 * 1 to 7 before the first draw.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.ralravik.eClassTeacherTW.R;

public class WeekdayHeaderView extends View{
	public Paint paint = new Paint();
	public RectF rect = new RectF();
	public WeekdayNames weekdayNames;
	public int textSize, selectedIndex = -1;
	public int backgroundColor = 0;
	public int textColor = 0;
	
	public WeekdayHeaderView(Context context, int cell_width, int cell_height) {
		super(context);
		// For a cell 70 px wide this gives a text size of 20.
		textSize = (int)(cell_width/3.5);
	    
		setLayoutParams(new LinearLayout.LayoutParams(
				cell_width, cell_height));
		
		
		backgroundColor = getResources().getColor(R.color.bgcolor);
		textColor = getResources().getColor(R.color.txtcolor);
		
	    weekdayNames = new WeekdayNames(getContext());
	}

	private int getTextHeight() {
	    float textheight = -paint.ascent() + paint.descent();
	    return (int)textheight;
	}

	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

	    rect.set(0, 0, getWidth(), getHeight());
	    // The 1 px vertical inset leaves the top and bottom rows of pixels unpainted.
	    rect.inset(0, 1);

	    paint.setColor(backgroundColor);
	    
	    canvas.drawRect(rect, paint);

	    paint.setTypeface(Typeface.DEFAULT);
	    paint.setTextSize(textSize);
	    paint.setAntiAlias(true);
	    paint.setFakeBoldText(false);
	    paint.setColor(textColor);
	    
	    String txt = weekdayNames.weekdays[selectedIndex];
	   
	    int x = (int)rect.left + ((int)rect.width()>>1) - ((int)paint.measureText(txt)>>1);
	    // Centers the text block vertically and lifts the baseline by the font's bottom metric.
	    int y = (int) (getHeight() - (getHeight()-getTextHeight())/2 - paint.getFontMetrics().bottom);
	    canvas.drawText(txt, x, y, paint);
	}

	public void setData(int weekday_index) {
	    selectedIndex = weekday_index;
	}
}
