package com.zaltatro.utils;

public abstract class /* synthetic */ BatteryOptimizationHelper$$ExternalSyntheticApiModelOutline0 {
}
