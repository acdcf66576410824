window.memberStudio = "ready";
