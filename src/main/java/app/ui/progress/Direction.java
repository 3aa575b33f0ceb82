package app.ui.progress;

/**
 * 绘制方向
 */
public enum Direction {
    /** clockwise 顺时针 */
    CW,
    /** counterclockwise逆时针 */
    CCW;
}
