/*
 * Contract for a media item: its id and long timing values are always present, while its
 * dimensions and type may be null.
 */
package com.meltavex.nas.client.viewmodel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IMedia {
    long getDuration();

    @NotNull
    String getId();

    @Nullable
    Integer getMediaH();

    @Nullable
    Integer getMediaW();

    long getOrderTime();

    @Nullable
    Integer getType();

    boolean getUploadMark();

    boolean isVideo();
}
