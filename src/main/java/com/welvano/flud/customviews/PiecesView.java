/*
 * Shows which pieces of a download are done, either as a grid of squares or as one horizontal
 * strip, from a boolean array passed to setPieceArray. onMeasure picks the view size and, when the
 * height is unspecified, derives the real square size and row count from the wanted size, gap and
 * width. onDraw rebuilds a byte grid or byte array from the booleans on each draw. In both modes
 * the more common state is painted as one background, and only runs of the rarer state are drawn
 * on top; in square mode spanFill merges these runs into rectangles. Changing the array length or
 * the style requests a new layout, and onMeasure then drops the cached grids.
 */
package com.welvano.flud.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.welvano.flud.R;
import com.welvano.utils.Assert;
import com.welvano.utils.Log;

public class PiecesView extends View {
	private static final String TAG = PiecesView.class.getName();

	/**
	 * Style values for setPieceStyle. onDraw treats any value other than SQUARE as a line.
	 */
	public static final byte LINE = 1, SQUARE = 0;

	/**
	 * Defaults are in dp; initAttrs multiplies them by the display density.
	 */
	private static final float DEFAULT_PIECE_SIZE_DP = 20;

	private static final float DEFAULT_PIECE_GAP_DP = 1;

	/*_____ Variables used only in square mode STARTS ______*/
	private static final byte DOWNLOADED = 0, NOT_DOWNLOADED = 1, OUTSIDE = 2;

	/**
	 * 2D array that contains whether a piece is downloaded or not. Use 0 for downloaded and 1 for not downloaded. Use 2 for "outside". Used only in square mode.
	 * {@link #spanFill(int, int, byte[][])} implicitly describes why we use those words.
	 */
	private byte[][] m2dArray;
	/*_____ Variables used only in square mode ENDS ______*/

	/*_____ Variables used only in line mode STARTS ______*/
	/**
	 * Used to store whether a piece is downloaded or not. 0 for downloaded and 1 for not downloaded. Used only in line mode.
	 */
	private byte[] mArray;

	/**
	 * Height of the line in pixels. Used only in line mode.
	 */
	private int mLineHeight = 200;
	/*_____ Variables used line mode ENDS ______*/

	private int mLeftPadding;
	/**
	 * Read from the XML padding attributes in initAttrs. onMeasure reapplies them with zero top
	 * and bottom when the height is unspecified.
	 */
	private int mRightPadding;

	/**
	 * Stores whether pieces are downloaded or not.
	 */
	private boolean[] mPieceArray;
	private Paint mDownloadedPaint = new Paint(), mNotDownloadedPaint = new Paint(), mPieceGapPaint = new Paint();
	/**
	 * mSpecifiedPieceSize is the wanted square size. mPieceSize is the real size, stretched so
	 * that whole squares fill the width, and it is set only in onMeasure.
	 */
	private float mSpecifiedPieceSize = 0, mPieceSize = 0, mPieceGap = 0;
	private byte mPieceStyle = SQUARE;

	/**
	 * With no attributes, initAttrs gives the default piece size, gap, line height and colours.
	 */
	public PiecesView(Context context) {
		super(context);
		initAttrs(context, null);
	}

	public PiecesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}

	public PiecesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttrs(context, attrs);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		// Attributes are read by index into R.styleable.PiecesView: 0 downloaded colour, 1
		// not-downloaded colour, 2 gap colour, 3 piece size, 4 gap, 5 line height.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PiecesView);

		final Resources resources = context.getResources();

		int downloadedPieceColor = a.getColor(0,
				ContextCompat.getColor(context, R.color.downloaded_piece_light));

		int notDownloadedPieceColor = a.getColor(1,
				ContextCompat.getColor(context, android.R.color.transparent));

		float density = resources.getDisplayMetrics().density;
		mSpecifiedPieceSize = a.getDimension(3, DEFAULT_PIECE_SIZE_DP * density);
		mPieceGap = a.getDimension(4, DEFAULT_PIECE_GAP_DP * density);

		mLineHeight = a.getDimensionPixelSize(5, 200);

		int pieceGapColor = a.getColor(2, ContextCompat.getColor(context, R.color.piece_gap_color_light));

		a.recycle();

		// Padding comes from the framework attributes, so it is read with a second TypedArray
		// after the first one is recycled.
		final TypedArray b = context.obtainStyledAttributes(attrs, new int[]{
				android.R.attr.paddingLeft,
				android.R.attr.paddingRight
		});

		mLeftPadding = b.getDimensionPixelOffset(0, 0);
		mRightPadding = b.getDimensionPixelOffset(1, 0);

		b.recycle();

		mDownloadedPaint.setStyle(Paint.Style.FILL);
		mNotDownloadedPaint.setStyle(Paint.Style.FILL);
		mPieceGapPaint.setStyle(Paint.Style.FILL);

		mDownloadedPaint.setColor(downloadedPieceColor);
		mNotDownloadedPaint.setColor(notDownloadedPieceColor);
		mPieceGapPaint.setColor(pieceGapColor);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// A width that is not exact is capped at 1000 pixels, or set to 1000 when unspecified.
		if (widthMode != MeasureSpec.EXACTLY) {
			if (widthMode == MeasureSpec.AT_MOST) {
				widthSize = Math.min(1000, widthSize);
			} else {
				widthSize = 1000;
			}
		}

		switch (heightMode) {
			case MeasureSpec.EXACTLY:
				break;
			case MeasureSpec.AT_MOST:
				heightSize = Math.min(100, heightSize);
				break;
			default:
				// The height is derived from the content only in the unspecified case. Top and
				// bottom padding are cleared here so that the grid starts at y = 0.
				setPadding(mLeftPadding, 0, mRightPadding, 0);

				float availableWidth = widthSize - (getPaddingLeft() + getPaddingRight());

				if (this.mPieceStyle == SQUARE && this.mPieceArray != null) {
					// Example: availableWidth 300, specified size 20 and gap 1 give floor(300 /
					// 21) = 14 squares per row. mPieceSize is then (300 - 13) / 14 = 20.5, 100
					// pieces need ceil(100 / 14) = 8 rows, and the height is ceil(8 * 21.5 - 1) =
					// 171.
					int numberOfPiecesInARow = (int) Math.floor(availableWidth / (mSpecifiedPieceSize + mPieceGap));

					mPieceSize = (availableWidth - (numberOfPiecesInARow - 1) * mPieceGap) / numberOfPiecesInARow;

					int numberOfRows = (int) Math.ceil(mPieceArray.length / (float) numberOfPiecesInARow);

					heightSize = (int) Math.ceil(numberOfRows * (mPieceSize + mPieceGap) - mPieceGap);

					Log.d(TAG, "numberOfPiecesInARow = " + numberOfPiecesInARow + " numberOfRows = " + numberOfRows + " mPieceSize = " + mPieceSize + " mPieceGap = " + mPieceGap +
							" width = " + widthSize + " height = " + heightSize + " leftPadding = " + getPaddingLeft() + " rightPadding = " + getPaddingRight());
				} else if (this.mPieceStyle == LINE) {
					heightSize = mLineHeight + getPaddingTop() + getPaddingBottom();
				} else if (mPieceArray == null) {
					heightSize = 0;
				} else {
					heightSize = 100;
				}
		}

		// Clearing the caches makes onDraw allocate new ones that match the new dimensions.
		this.mArray = null;
		this.m2dArray = null;

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Grows the largest rectangle of cells whose state matches the cell at (startI, startJ). It
	 * first extends right along that row, with finalJ exclusive, and then extends down while every
	 * cell in columns startJ to finalJ - 1 matches, with finalI exclusive. The covered cells are
	 * overwritten with the opposite state so that onDraw's scan skips them. The returned Rect
	 * holds cell indices with inclusive right and bottom. Example: rows [1,1,0], [1,1,1], [1,0,1]
	 * starting at (0,0) give Rect(0, 0, 1, 1).
	 */
	private Rect spanFill(final int startI, final int startJ, @NonNull final byte[][] twoDArray) {
		final byte color = twoDArray[startI][startJ];

		Assert.assertTrue(color != OUTSIDE);

		final int numberOfRows = twoDArray.length;
		final int numberOfColumns = twoDArray[0].length;

		Assert.assertTrue(numberOfRows != 0);

		//think of this variable as "end" in Arrays.java
		int finalJ = startJ;

		// Stops at the first cell of another state, or after the last column.
		for (int j = startJ; twoDArray[startI][j] == color; j = finalJ) {
			finalJ = j + 1;
			if (finalJ >= numberOfColumns) {
				break;
			}
		}

		int finalI = -1;

		for (int i = startI + 1; i < numberOfRows; i++) {
			boolean rowMatches = true;

			for (int j = startJ; j < finalJ; j++) {
				if (twoDArray[i][j] != color) {
					rowMatches = false;
					finalI = i;
					break;
				}
			}

			if (rowMatches) {
				continue;
			}

			if (finalI != -1) {
				break;
			}
		}

		// If no row below mismatched, the block runs to the bottom of the grid.
		if (finalI == -1) {
			finalI = numberOfRows;
		}

		byte blockToFill = (color == DOWNLOADED) ? NOT_DOWNLOADED : DOWNLOADED;

		for (int i = startI; i < finalI; i++) {
			for (int j = startJ; j < finalJ; j++) {
				twoDArray[i][j] = blockToFill;
			}
		}

		//should be finalJ - 1 and not finalJ, because finalJ is one past the last column of the block
		return new Rect(startJ, startI, --finalJ, finalI - 1);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (mPieceArray == null) {
			return;
		}

		if (mPieceStyle == SQUARE) {
			final float piecePlusGapSize = mPieceSize + mPieceGap;

			// The column count is taken from the laid-out width and the size computed in
			// onMeasure.
			final int numberOfPiecesInARow = Math.round(
					(getWidth() - (getPaddingLeft() + getPaddingRight())) / piecePlusGapSize);

			final int numberOfRows = (int) Math.ceil(mPieceArray.length / (float) numberOfPiecesInARow);

			// Nothing is drawn when there are no pieces or no column fits.
			if (numberOfRows == 0 || numberOfPiecesInARow == 0) {
				return;
			}

			// Number of pieces in a partly filled last row, or 0 when every row is full.
			int remainingPieces = mPieceArray.length % numberOfPiecesInARow;

			Log.d(TAG, "effectivePieceSize = " + piecePlusGapSize + " width = " + getWidth() + " numberOfPiecesInARow = " + numberOfPiecesInARow +
					" numberOfRows = " + numberOfRows + " remainingPieces = " + remainingPieces + " height=" + getHeight() + " width=" + getWidth());

			// The grid is reused across draws until onMeasure clears it.
			if (m2dArray == null) {
				m2dArray = new byte[numberOfRows][numberOfPiecesInARow];
			}

			int downloadedPieceCount = 0, notDownloadedPieceCount = 0;

			// Cells past the last piece are OUTSIDE. They match neither state, so spanFill never
			// extends a block over them.
			for (int i = 0; i < numberOfRows; i++) {
				for (int j = 0; j < numberOfPiecesInARow; j++) {
					int piecePosition = (i * numberOfPiecesInARow) + j;
					if (piecePosition < mPieceArray.length) {
						if (mPieceArray[piecePosition]) {
							m2dArray[i][j] = DOWNLOADED;
							downloadedPieceCount++;
						} else {
							m2dArray[i][j] = NOT_DOWNLOADED;
							notDownloadedPieceCount++;
						}
					} else {
						m2dArray[i][j] = OUTSIDE;
					}
				}
			}

			byte blockPiece;
			final Paint blockPaint, backgroundPaint;

			// The majority state becomes the background; a tie gives a downloaded background.
			if (notDownloadedPieceCount > downloadedPieceCount) {
				backgroundPaint = mNotDownloadedPaint;
				blockPaint = mDownloadedPaint;
				blockPiece = DOWNLOADED;
			} else {
				backgroundPaint = mDownloadedPaint;
				blockPaint = mNotDownloadedPaint;
				blockPiece = NOT_DOWNLOADED;
			}

			int drawingOperationsPerformed;

			// Example: with 14 per row, 100 pieces and 8 rows, remainingPieces is 2. The
			// background is then the first 7 rows in full plus a strip two cells wide for the last
			// row.
			if (remainingPieces == 0) {
				//Draw full
				canvas.drawRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight(), backgroundPaint);
				drawingOperationsPerformed = 1;
			} else {
				if (numberOfRows > 1) {
					//Draw full
					canvas.drawRect(getPaddingLeft(), 0, getWidth() - getPaddingRight(),
							((numberOfRows - 1) * piecePlusGapSize) - mPieceGap, backgroundPaint);
					drawingOperationsPerformed = 1;
				} else {
					drawingOperationsPerformed = 0;
				}
				canvas.drawRect(getPaddingLeft(), (numberOfRows - 1) * piecePlusGapSize,
						getPaddingLeft() + ((remainingPieces * piecePlusGapSize) - mPieceGap), getHeight(), backgroundPaint);
				drawingOperationsPerformed++;
			}

			// Each cell still in the rarer state starts a new rectangle. spanFill flips the cells
			// it covers, so later iterations skip them.
			for (int i = 0; i < numberOfRows; i++) {
				for (int j = 0; j < numberOfPiecesInARow; j++) {
					if (m2dArray[i][j] == blockPiece) {
						final Rect rect = spanFill(i, j, m2dArray);

						// A cell index times the pitch gives its left or top edge. (index + 1) *
						// pitch - gap gives the far edge, without the trailing gap.
						canvas.drawRect(getPaddingLeft() + rect.left * piecePlusGapSize,
								rect.top * piecePlusGapSize,
								getPaddingLeft() + ((rect.right + 1) * piecePlusGapSize - mPieceGap),
								(rect.bottom + 1) * piecePlusGapSize - mPieceGap,
								blockPaint);

						drawingOperationsPerformed++;
					}
				}
			}

			//Vertical
			for (int j = 1; j < numberOfPiecesInARow; j++) {
				// Columns at or past remainingPieces have no cell in the last row, so their gap
				// line stops above that row.
				if (remainingPieces != 0 && j >= remainingPieces) {
					canvas.drawRect(getPaddingLeft() + ((j * piecePlusGapSize) - mPieceGap), 0,
							getPaddingLeft() + j * piecePlusGapSize,
							getHeight() - mPieceSize - mPieceGap, mPieceGapPaint);
				} else {
					canvas.drawRect(getPaddingLeft() + ((j * piecePlusGapSize) - mPieceGap), 0,
							getPaddingLeft() + j * piecePlusGapSize, getHeight(), mPieceGapPaint);
				}
			}

			//Horizontal
			for (int i = 1; i < (remainingPieces == 0 ? numberOfRows : numberOfRows - 1); i++) {
				canvas.drawRect(getPaddingLeft(), (i * piecePlusGapSize) - mPieceGap, getWidth() - getPaddingRight(), i * piecePlusGapSize, mPieceGapPaint);
			}

			if (remainingPieces != 0) {
				canvas.drawRect(getPaddingLeft(),
						(numberOfRows - 1) * piecePlusGapSize - mPieceGap,
						getPaddingLeft() + (remainingPieces * piecePlusGapSize - mPieceGap),
						(numberOfRows - 1) * piecePlusGapSize, mPieceGapPaint);
			}

			// Rough count: one draw per gap line plus the backgrounds and merged blocks, compared
			// with one draw per cell.
			int totalDrawingOperations = numberOfPiecesInARow + numberOfRows - 2 + drawingOperationsPerformed;

			Log.d(TAG, "Total drawing operations performed = " + totalDrawingOperations +
					". It would have been " + numberOfPiecesInARow * numberOfRows + " using naive method. " +
					((numberOfPiecesInARow * numberOfRows) - totalDrawingOperations) + " operations saved.");

		} else {
			// In line mode each piece gets an equal fractional width of the line.
			float pieceSize = ((float) getWidth() - (getPaddingLeft() + getPaddingRight())) / mPieceArray.length;

			byte colorReference;
			Paint runPaint, backgroundPaint;

			int downloadedPieceCount = 0;
			int notDownloadedPieceCount = 0;
			if (mArray == null) {
				mArray = new byte[mPieceArray.length];
			}

			for (int i = 0; i < mPieceArray.length; i++) {
				if (mPieceArray[i]) {
					downloadedPieceCount++;
					mArray[i] = DOWNLOADED;
				} else {
					notDownloadedPieceCount++;
					mArray[i] = NOT_DOWNLOADED;
				}
			}

			if (notDownloadedPieceCount > downloadedPieceCount) {
				backgroundPaint = mNotDownloadedPaint;
				runPaint = mDownloadedPaint;
				colorReference = DOWNLOADED;
			} else {
				backgroundPaint = mDownloadedPaint;
				runPaint = mNotDownloadedPaint;
				colorReference = NOT_DOWNLOADED;
			}

			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), mLineHeight + getPaddingTop(), backgroundPaint);

			// startOfRect is -1 while no run of the rarer state is open. A run closes at the first
			// piece of the other state, and a run reaching the end is closed after the loop.
			int startOfRect = -1;

			for (int i = 0; i < mPieceArray.length; i++) {
				if (mArray[i] == colorReference) {
					if (startOfRect == -1) {
						startOfRect = i;
					}
				} else if (startOfRect != -1) {
					canvas.drawRect(getPaddingLeft() + (startOfRect * pieceSize), getPaddingTop(),
							getPaddingLeft() + (i * pieceSize), mLineHeight + getPaddingTop(), runPaint);
					startOfRect = -1;
				}
			}

			if (startOfRect != -1) {
				canvas.drawRect(getPaddingLeft() + (startOfRect * pieceSize),
						getPaddingTop(), getPaddingLeft() + (mPieceArray.length * pieceSize), mLineHeight + getPaddingTop(), runPaint);
			}
		}
	}

	@Nullable
	public boolean[] getPieceArray() {
		return mPieceArray;
	}

	/**
	 * The height depends on the piece count, so a null value or a change in length needs a new
	 * layout. An array of the same length only needs a redraw. The array is stored without
	 * copying.
	 */
	@UiThread
	public void setPieceArray(@Nullable boolean[] pieceArray) {
		if (pieceArray == null || mPieceArray == null || pieceArray.length != mPieceArray.length) {
			this.mPieceArray = pieceArray;
			requestLayout();
		} else {
			this.mPieceArray = pieceArray;
		}

		invalidate();
	}

	public byte getPieceStyle() {
		return mPieceStyle;
	}

	/**
	 * The style decides both the height and the drawing mode, so a change needs a new layout and a
	 * redraw.
	 */
	public void setPieceStyle(byte pieceStyle) {
		this.mPieceStyle = pieceStyle;
		requestLayout();
		invalidate();
	}
}
