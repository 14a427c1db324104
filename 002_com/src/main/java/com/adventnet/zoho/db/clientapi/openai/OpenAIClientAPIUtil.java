package com.adventnet.zoho.db.clientapi.openai;

public interface OpenAIClientAPIUtil {
}
