/*
 * Draws one day cell of a calendar grid and turns taps on it into day selection. setDayData must
 * run before the cell draws, because drawing a current-month cell reads flags 0 to 5 and shows
 * dayText and cycleDayText. onDraw fills the background, paints event fills and the group-event
 * corner mark, draws the border, then the day number and the cycle-day text. One shared Paint is
 * restyled by each draw helper, so each helper sets the style, color and text size it needs before
 * drawing. Only current-month cells answer touches. Lifting the finger calls notifySelected, which
 * updates the owning fragment's selected day and event list.
 */
package app.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralravik.eClassTeacherTW.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarDayView extends View {
	public DayClickListener listener = null;
	public Paint paint = new Paint();
	public RectF rect = new RectF();
	public String dayText = "";
	public int year = 0, month = 0, day = 0;	
	public boolean isEmphasized = false;
	public boolean isCurrentMonth = false;
	public boolean isPressed = false;
	public ArrayList<Boolean> flags;	// 0: underline, 1: public holiday, 2: school holiday, 3: school event, 4: academic event, 5: group event
	public boolean isLocked = false;
	public int textSize, smallTextSize;
	public String cycleDayText = "";
	/**
	 * Full height of the day-number text, stored by drawDayNumber and read by drawDayText to place
	 * the cycle-day line; it stays 0 until the first draw.
	 */
	public int textHeight = 0;

	/**
	 * All color fields are resolved once in the constructor from color resources, so a theme
	 * change needs a new view.
	 */
	public int borderColor = 0;
	public int publicHolidayColor = 0;
	public int schoolHolidayColor = 0;
	public int schoolEventColor = 0;
	public int academicEventColor = 0;
	public int groupEventColor = 0;
	
	public int todayBorderColor = 0;

	public int notCurrentMonthTextColor = 0;
	public int cycleDayColor = 0;
	public int backgroundColor = 0;
	public int currentMonthTextColor = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event for the parent view. Cells outside the current month
		// always return false, and so do other action types.
		boolean handled = false;

		if (isCurrentMonth) {
			// Returning true on ACTION_DOWN is what lets Android deliver the later UP or CANCEL to
			// this view. The press redraws the cell and fades it in from half opacity over 100 ms.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				handled = true;
				isPressed = true;
				invalidate();
				AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
				alpha.setDuration(100);
				alpha.startNow();
				startAnimation(alpha);
			}

			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				handled = true;
				isPressed = false;
				invalidate();
			}

			// Only a lift, not a cancel, selects the day.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				handled = true;
				isPressed = false;
				invalidate();
				notifySelected();
			}
		}

		return handled;
	}

	public CalendarDayView(Context context, int cell_width, int cell_height) {
		super(context);

		setFocusable(true);

		setLayoutParams(new LinearLayout.LayoutParams(
				cell_width,
				cell_height));

		// Text sizes scale with the cell width: a 64 px cell gives a day-number size of 20 and a
		// small size of 16.
		textSize = (int)(cell_width / 3.2);
		smallTextSize = (int)(cell_width / 4);
		flags = new ArrayList<Boolean>();

		borderColor = getResources().getColor(R.color.common_border);
		publicHolidayColor = getResources().getColor(R.color.public_holidays_text);
		schoolHolidayColor = getResources().getColor(R.color.school_holidays_text);
		schoolEventColor = getResources().getColor(R.color.school_events_bkg);
		academicEventColor = getResources().getColor(R.color.academic_events_bkg);
		groupEventColor = getResources().getColor(R.color.group_events_bkg);
		todayBorderColor = getResources().getColor(R.color.today_border);
		getResources().getColor(R.color.not_current_month_bkg);

		notCurrentMonthTextColor = getResources().getColor(R.color.not_current_month_text);
		cycleDayColor = getResources().getColor(R.color.cycleday);
		getResources().getColor(R.color.selected_day_bkg);
		backgroundColor = getResources().getColor(R.color.bgcolor);
		currentMonthTextColor = getResources().getColor(R.color.current_month_text);
		getResources().getColor(R.color.current_month_bkg);
	}
	
	/**
	 * Ascent is negative, so this adds the height above and below the baseline. It uses whatever
	 * text size the paint holds at the time of the call.
	 */
	private int getTextHeight() {
		float textheight = -paint.ascent() + paint.descent();
		return (int)textheight;
	}

	public void drawBorder(Canvas canvas, int bordercolor) {
		paint.setStyle(Style.STROKE);
		paint.setColor(bordercolor);
		// Today's emphasized cell gets a 5 px outline and other cells a 1 px outline.
		paint.setStrokeWidth(isEmphasized ? 5F : 1F);

		Path path = new Path();
		path.moveTo(rect.left, rect.top);
		path.lineTo(rect.right, rect.top);
		path.lineTo(rect.right, rect.bottom);
		path.lineTo(rect.left, rect.bottom);
		path.lineTo(rect.left, rect.top);
		path.close();
		canvas.drawPath(path, paint);

		// Puts the stroke width back to 0 so the border width does not stay on the shared paint.
		paint.setStrokeWidth(0F);
	}

	/**
	 * Fills a right triangle in the top-right corner whose two legs are a quarter of the cell
	 * width, so they are 16 px in a 64 px cell.
	 */
	public void drawCornerMark(Canvas canvas, int markcolor) {
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(markcolor);
		Path path = new Path();
		path.moveTo(rect.right - rect.width()/4, rect.top);
		path.lineTo(rect.right, rect.top);
		path.lineTo(rect.right, rect.top + rect.width()/4);
		path.lineTo(rect.right - rect.width()/4, rect.top);
		path.close();
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Splits the cell at its vertical midline: the left half takes the school-event color and the
	 * right half the academic-event color.
	 */
	public void drawEventHighlights(Canvas canvas) {
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(schoolEventColor);
		Path path = new Path();
		path.moveTo(rect.right - (rect.width()/2), rect.top);
		path.lineTo(rect.right - (rect.width()/2), rect.bottom);
		path.lineTo(rect.left, rect.bottom);
		path.lineTo(rect.left, rect.top);
		path.lineTo(rect.right - (rect.width()/2), rect.top);
		path.close();
		canvas.drawPath(path, paint);

		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(academicEventColor);
		Path path1 = new Path();
		path1.moveTo(rect.right - (rect.width()/2), rect.top);
		path1.lineTo(rect.right - (rect.width()/2), rect.bottom);
		path1.lineTo(rect.right, rect.bottom);
		path1.lineTo(rect.right, rect.top);
		path1.lineTo(rect.right - (rect.width()/2), rect.top);
		path1.close();
		canvas.drawPath(path1, paint);
	}
	
	/**
	 * Fills the whole cell rectangle. Type 3 uses the school-event color and type 4 the
	 * academic-event color; any other type keeps the paint's current color.
	 */
	public void drawHalfEvent(Canvas canvas, int eventType) {
		paint.setStyle(Style.FILL_AND_STROKE);
		if (eventType == 3) {
			paint.setColor(schoolEventColor);
		}
		else if (eventType == 4) {
			paint.setColor(academicEventColor);
		}		
		Path path1 = new Path();
		path1.moveTo(rect.right , rect.top);
		path1.lineTo(rect.left, rect.top);
		path1.lineTo(rect.left, rect.bottom);
		path1.lineTo(rect.right, rect.bottom);
		path1.lineTo(rect.right, rect.top);
		path1.close();
		canvas.drawPath(path1, paint);
	}
	
	public void drawDayText(Canvas canvas) {
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(false);
		paint.setTextSize(smallTextSize);
		paint.setUnderlineText(false);
		
		// Cells outside the current month draw the cycle text transparent, so it takes up no
		// visible space.
		if (isCurrentMonth) {
			paint.setColor(cycleDayColor);
		}
		else {
			paint.setColor(Color.TRANSPARENT);
		}
		
		// Both widths are measured at the small size. In a 64 px cell, a day text 16 px wide and a
		// cycle text 12 px wide give x = (64-16)/4 - 12/2 = 6.
		int x = (int)rect.left + ((int)rect.width()-(int)paint.measureText(dayText))/4 - (int)paint.measureText(cycleDayText)/2;

		// Places the cycle text low in the cell. With height 64, a stored textHeight of 24 and a
		// small-text height of 20, y = 64 - 10 + 5 = 59.
		int y = getHeight() - (getHeight()-textHeight)/4 + getTextHeight()/4;
		canvas.drawText(cycleDayText, x, y, paint);
		
		paint.setUnderlineText(false);
	}

	public void drawDayNumber(Canvas canvas) {
		paint.setStyle(Style.FILL);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setAntiAlias(true);
		paint.setFakeBoldText(false);
		paint.setTextSize(textSize);
		paint.setUnderlineText(false);

		// Color priority: a day outside the month is greyed first, then a school holiday (flag 2)
		// wins over a public holiday (flag 1). The underline from flag 0 applies only when neither
		// holiday flag is set.
		if (!isCurrentMonth) {
			paint.setColor(notCurrentMonthTextColor);
		}
		else if (isCurrentMonth && flags.get(2)) {
			paint.setColor(schoolHolidayColor);
		}
		else if (isCurrentMonth && flags.get(1)) {
			paint.setColor(publicHolidayColor);
		}
		else {
			if (isCurrentMonth && flags.get(0)) {
				paint.setUnderlineText(true);
			}
			paint.setColor(currentMonthTextColor);
		}

		// Centers horizontally: in a 64 px cell, text 20 px wide starts at 32 - 10 = 22.
		int x = (int)rect.left + ((int)rect.width()>>1) - ((int)paint.measureText(dayText)>>1);
		// Centers the text block vertically, then lifts the baseline by the font's bottom metric
		// so the descenders stay inside the cell.
		int y = (int) (getHeight() - (getHeight()-getTextHeight())/2 - paint.getFontMetrics().bottom);
		textHeight = getTextHeight();
		canvas.drawText(dayText, x, y, paint);
		paint.setUnderlineText(false);
	}

	public final void drawCell(Canvas canvas) {
		paint.setColor(backgroundColor);
		paint.setStyle(Style.FILL);
		canvas.drawRect(rect, paint);

		// A day with only a school event or only an academic event gets a full-cell fill. A day
		// with both gets the split fill. Days outside the month get only the background.
		if (isCurrentMonth && flags.get(3) && !flags.get(4)) {
			drawHalfEvent(canvas, 3);
		}
		else if (isCurrentMonth && !flags.get(3) && flags.get(4)) {
			drawHalfEvent(canvas, 4);
		}
		else if (isCurrentMonth && flags.get(3) && flags.get(4)) {
			drawEventHighlights(canvas);
		}
		
		if (isCurrentMonth && flags.get(5)) {
			drawCornerMark(canvas, groupEventColor);
		}
		// The border is drawn last so it stays on top of the event fills.
		drawBorder(canvas, isEmphasized ? todayBorderColor : borderColor);
	}

	public void resetEmphasis() {
		isEmphasized = false;
		invalidate();
		
	}
	
	public void setLocked(Boolean locked) {
		isLocked = locked;
	}

	public String getsDate() {
		return dayText;
	}
	
	/**
	 * clear() zeroes the time fields, so the result is midnight of the stored day. month goes
	 * straight into Calendar.MONTH, so it must use Calendar's zero-based months.
	 */
	public Calendar getDate() {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, month);
		date.set(Calendar.DAY_OF_MONTH, day);
		return date;
	}
	
	/**
	 * The cell counts as the current month when m equals calMonth; the year is not compared. flag
	 * is copied, so later changes to the caller's list do not affect the cell. It must hold at
	 * least six entries.
	 */
	public void setDayData(int y, int m, int d, int calMonth, ArrayList<Boolean> flag, String cycle) {
		year = y;
		month = m;
		day = d;
		
		dayText = Integer.toString(day);
		isCurrentMonth = month == calMonth;
		flags = new ArrayList<Boolean>(flag);
		cycleDayText = cycle;
	}
	
	/**
	 * Keys use the fragment's zero-based currentMonth plus one. With currentMonth 2 and day 5 they
	 * are the year followed by "-03" for the month and "-03-05" for the day; a currentMonth above
	 * 8 gets no leading zero. The listener must be a CalendarFragment2.DayClickHandler, since it is
	 * cast directly.
	 */
	public void notifySelected() {
		if (listener != null) {
			// Runs the calendar fragment's day click handling: a tap on the selected day
			// shows the month's events, a tap on another day shows that day's events
			CalendarFragment2 fragment = ((CalendarFragment2.DayClickHandler) listener).fragment;
			// With no day selected yet, the last else branch shows this day's events. A second tap
			// on the already-selected day while daySelected is true shows the whole month. Any
			// other tap moves the selection here.
			CalendarDayView selectedDay = fragment.selectedDayView;
			if (selectedDay != null) {
				if (selectedDay == this && fragment.daySelected) {
					// Locking this cell makes the end of the method clear its emphasis while the
					// month list is shown.
					setLocked(true);
					ListView eventList = (ListView) fragment.rootView.findViewById(R.id.date_event_list);
					StringBuilder builder = new StringBuilder();
					builder.append(fragment.currentYear);
					builder.append(fragment.currentMonth > 8 ? "-" : "-0");
					String monthKey = builder.append(fragment.currentMonth + 1).toString();
					if (!fragment.monthEvents.isEmpty() && fragment.monthEvents.containsKey(monthKey)) {
						fragment.eventAdapter = fragment.new EventListAdapter(fragment.monthEvents.get(monthKey));
					}
					else {
						fragment.eventAdapter = fragment.new EventListAdapter();
					}
					eventList.setAdapter(fragment.eventAdapter);
					// Clearing daySelected makes the next tap on this same cell take the else
					// branch. That branch shows the day list again and sets daySelected, so
					// repeated taps switch between month and day lists.
					CalendarFragment2.setDaySelected(fragment, false);
				}
				else {
					// The old cell is unlocked and loses its emphasis before this cell becomes the
					// selected one.
					selectedDay.setLocked(false);
					selectedDay.resetEmphasis();
					ListView eventList = (ListView) fragment.rootView.findViewById(R.id.date_event_list);
					StringBuilder builder = new StringBuilder();
					builder.append(fragment.currentYear);
					builder.append(fragment.currentMonth > 8 ? "-" : "-0");
					builder.append(fragment.currentMonth + 1);
					// Pads single-digit days, so dayText "5" adds "-05" and "12" adds "-12".
					builder.append(Integer.parseInt(dayText) <= 9 ? "-0" : "-");
					String dayKey = builder.append(dayText).toString();
					if (!fragment.dayEvents.isEmpty() && fragment.dayEvents.containsKey(dayKey)) {
						fragment.eventAdapter = fragment.new EventListAdapter(fragment.dayEvents.get(dayKey));
					}
					else {
						fragment.eventAdapter = fragment.new EventListAdapter("day");
					}
					eventList.setAdapter(fragment.eventAdapter);
					CalendarFragment2.setSelectedDayView(fragment, this);
					CalendarFragment2.setDaySelected(fragment, true);
				}
			}
			else {
				ListView eventList = (ListView) fragment.rootView.findViewById(R.id.date_event_list);
				StringBuilder builder = new StringBuilder();
				builder.append(fragment.currentYear);
				builder.append(fragment.currentMonth > 8 ? "-" : "-0");
				builder.append(fragment.currentMonth + 1);
				builder.append(Integer.parseInt(dayText) <= 9 ? "-0" : "-");
				String dayKey = builder.append(dayText).toString();
				if (!fragment.dayEvents.isEmpty() && fragment.dayEvents.containsKey(dayKey)) {
					fragment.eventAdapter = fragment.new EventListAdapter(fragment.dayEvents.get(dayKey));
				}
				else {
					fragment.eventAdapter = fragment.new EventListAdapter("day");
				}
				eventList.setAdapter(fragment.eventAdapter);
				// Records this cell as selected but leaves daySelected as it was.
				CalendarFragment2.setSelectedDayView(fragment, this);
			}
		}
		// This runs even without a listener: an unlocked cell becomes emphasized and a locked one
		// loses its emphasis.
		if (isLocked) {
			isEmphasized = false;
		}
		else {
			isEmphasized = true;
		}
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// rect is rebuilt from the view size on every draw, so the draw helpers always work on the
		// current bounds.
		rect.set(0, 0, getWidth(), getHeight());
		rect.inset(0, 0);

		boolean active = isActive();

		// drawDayNumber must come before drawDayText, because it stores the textHeight that
		// drawDayText uses for its vertical position.
		drawCell(canvas);
		drawDayNumber(canvas);
		drawDayText(canvas);
	}

	public boolean isActive() {
		return isFocused() || isPressed;
	}

	public void setItemClick(DayClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Declares no methods; notifySelected reaches the fragment through the handler's fragment field
	 * instead.
	 */
	public interface DayClickListener {
	}
}
