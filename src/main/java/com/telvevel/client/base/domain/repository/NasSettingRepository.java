/*
 * Contract for per-account NAS settings, keyed by NAS id plus account: a Flow for observing one
 * setting, a nullable one-shot suspend read and a bulk update taking an array.
 */
package com.telvevel.client.base.domain.repository;

import com.telvevel.client.base.domain.model.NasSetting;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NasSettingRepository {

    @NotNull
    Flow<NasSetting> getNasSettingFlow(@NotNull String nasId, @NotNull String account);

    @Nullable
    Object getNasSetting(@NotNull String nasId, @NotNull String account, @NotNull Continuation<? super NasSetting> continuation);

    @NotNull
    Object updateNasSetting(@NotNull NasSetting[] settings, @NotNull Continuation<? super Unit> continuation);
}
