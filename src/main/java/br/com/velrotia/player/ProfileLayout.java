/*
 * Derives profile selector sizes: content width is screen minus 32, capped at 460; three columns
 * from 320 up, else two; tiles and avatars never drop below one.
 */
package br.com.velrotia.player;

/** Profile selector metrics derived from the screen width. */
final class ProfileLayout {
    static int contentWidth(int screenWidth) {
        return Math.min(460, Math.max(1, screenWidth - 32));
    }

    static int columns(int contentWidth) {
        return contentWidth >= 320 ? 3 : 2;
    }

    static int tileWidth(int contentWidth, int columns) {
        return Math.max(1, (contentWidth - (columns * 8)) / columns);
    }

    static int avatarSize(int tileInnerWidth) {
        return Math.max(1, Math.min(106, tileInnerWidth - 18));
    }
}
