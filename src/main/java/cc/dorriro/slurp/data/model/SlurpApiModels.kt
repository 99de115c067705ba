package cc.dorriro.slurp.data.model

// ============= DATA MODELS =============
// These classes represent the structure of data from the Slurp API
