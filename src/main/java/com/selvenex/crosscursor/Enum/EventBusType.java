/*
 * Tags that tell posted events apart. BaseEvent carries one of these tags together with a payload.
 * BaseFragment passes every posted object to onEventBusArrived, so receivers need the tag to pick
 * out the events they handle. Reordering the constants changes their ordinal values, which matters
 * only to code that stores or compares ordinals.
 */
package com.selvenex.crosscursor.Enum;

public enum EventBusType {
    UpdateUserInfoEvent,
    OnASRMainAcitivity,
    OnASRAddTemplateAcitivity,
    OnASRAddKnowledgeAcitivity,
    OnASRAgentChatActivity,
    Notification,
    OCRResult,
    FinishTakePhotoOCRActivity,
    FinishTakePhotoDocScanActivity,
    MakeResizeCVFileFinishEvent,
    FinishIsAccExistActivity,
    PushMsg,
    UpdateOrChangeInstructTemplateAndIdx,
    OnAIAssistArrive,
    OnAIAssistFinish,
    CloseService,
    MediaFilesUpdateEvent,
    ActiveAsr,
    RefreshKbLsv,
    PostRecordFile,
    ASRTranslationOutput,
    ASRTranslationOutputFinish,
    ASRTranslationOutputErr,
    ASRTranslationOutputSegments,
    ASRTranslationOutputSkipOverTo,
    InitASRModel,
    DeleteEventEvent,
    CreateEventEvent,
    ReviseEventEvent,
    TrackingSavedEvent,
    TrackingAddedCalendarEvent,
    UpdateColleagueNameEvent,
    ReloadLinkmanMsgLsvEvent,
    ReloadFriendLsvEvent,
    AgentStatusEvent,
    ChatMsgEvent

}
