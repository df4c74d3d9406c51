package com.elvovia.ad.internal.media_config;

public class MediaConfig {
}
