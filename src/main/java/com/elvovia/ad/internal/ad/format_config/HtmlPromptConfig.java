/*
 * A public class with no fields or methods of its own.
 */
package com.elvovia.ad.internal.ad.format_config;

public class HtmlPromptConfig {
}
