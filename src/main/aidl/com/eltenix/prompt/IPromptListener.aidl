package com.eltenix.prompt;

import com.eltenix.common.ExtraData;

interface IPromptListener {
    boolean onPrompt(int type, int param, in ExtraData extraData);
}
